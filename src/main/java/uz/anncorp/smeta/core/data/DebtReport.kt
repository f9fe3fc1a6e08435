/*
 * Builds the debt-summary request for one company and turns its reply into DebtLine rows. Parsing
 * gives null when either the outer reply or its nested natija rejects it, and otherwise keeps each
 * usable row together with its linked objects.
 */
package uz.anncorp.smeta.core.data

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** qarz_svod_v1 so'rovi: {"soro":"qarz_svod_v1","kompaniya_id":N}. */
fun buildDebtSummaryRequest(companyId: Long): JsonObject = buildJsonObject {
    put("soro", "qarz_svod_v1")
    put("kompaniya_id", companyId)
}

/**
 * ok != true yoki natija.ok == false bo'lsa null qaytaradi.
 * shartnoma_id yo'q yoki yonalish 'debitor' bo'lmagan qatorlar o'tkazib yuboriladi.
 */
fun parseDebtLines(root: JsonElement?): List<DebtLine>? {
    val obj = root.asJsonObject() ?: return null
    if ((obj["ok"] as? JsonPrimitive)?.booleanOrNull != true) return null
    val natija = obj["natija"].asJsonObject() ?: return null
    // Only an explicit false in natija rejects; a natija without ok is accepted.
    if ((natija["ok"] as? JsonPrimitive)?.booleanOrNull == false) return null
    val qatorlar = natija["qatorlar"].asJsonArray() ?: return null
    return qatorlar.mapNotNull { el ->
        val q = el.asJsonObject() ?: return@mapNotNull null
        // A row without a string yonalish is kept; only a present value other than "debitor" drops
        // it.
        if (q["yonalish"].asString()?.let { it != "debitor" } == true) return@mapNotNull null
        DebtLine(
            contractId = q["shartnoma_id"].asDouble()?.toLong() ?: return@mapNotNull null,
            number = q["raqam"].asString(),
            name = q["nom"].asString(),
            counterparty = q["kontragent"].asString(),
            contractSum = q["shartnoma_summa"].asDouble(),
            f3Sale = q["f3_sotuv"].asDouble(),
            paid = q["tolangan"].asDouble(),
            debt = q["qarz"].asDouble(),
            lastPayment = q["oxirgi_tolov_sana"].asString(),
            objects = q["obyektlar"].asJsonArray()?.mapNotNull { o ->
                val om = o.asJsonObject() ?: return@mapNotNull null
                // Objects without an id are dropped; a missing obyektlar array gives an empty
                // list.
                DebtObject(
                    id = om["id"].asDouble()?.toLong() ?: return@mapNotNull null,
                    name = om["nom"].asString().orEmpty(),
                )
            }.orEmpty(),
        )
    }
}
