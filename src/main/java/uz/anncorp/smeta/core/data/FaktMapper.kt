/*
 * Converts a fact batch into a JSON request body and reads the server's JSON reply back into a
 * FaktResult. buildRequest nests each FaktLine under "qatorlar". parseResult reads each reply
 * field through nullable helper conversions, so an absent field gives null or a default.
 */
package uz.anncorp.smeta.core.data

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/*
 * Pure serialization / parsing for the fact request and its result.
 */

fun buildRequest(
    amal: String,
    kompaniyaId: Long,
    obyektId: Long,
    sana: String,
    qatorlar: List<FaktLine>,
    operationId: String,
): JsonObject = buildJsonObject {
    put("amal", amal)
    put("kompaniya_id", kompaniyaId)
    put("obyekt_id", obyektId)
    put("sana", sana)
    // Lines keep the input list's order, and an empty list gives an empty array.
    put("qatorlar", buildJsonArray {
        qatorlar.forEach { q ->
            add(buildJsonObject {
                put("qator_id", q.qatorId)
                put("hajm", q.hajm)
            })
        }
    })
    put("operation_id", operationId)
}

fun parseResult(el: JsonElement?): FaktResult? {
    // Returns null when the helper yields no object for el.
    val o = el.asJsonObject() ?: return null
    // ok and replay are true only when sent as JSON booleans true. unpricedCount tries
    // narxsiz_soni, then narxsiz, then 0.
    return FaktResult(
        ok = (o["ok"] as? JsonPrimitive)?.booleanOrNull ?: false,
        error = o["error"].asString(),
        raqam = o["raqam"].asString(),
        jami = o["jami"].asDouble(),
        lineCount = o["qator_soni"].asDouble()?.toInt(),
        over = o["ogohlantirish"].asJsonArray()?.mapNotNull { w ->
            val ob = w.asJsonObject() ?: return@mapNotNull null
            // A warning without a numeric qator_id is dropped, and a missing nom becomes an empty
            // string.
            OverWarning(
                qatorId = ob["qator_id"].asDouble()?.toLong() ?: return@mapNotNull null,
                nom = ob["nom"].asString().orEmpty(),
                bor = ob["bor"].asDouble(),
                qoshilmoqda = ob["qoshilmoqda"].asDouble(),
                chegara = ob["chegara"].asDouble(),
            )
        } ?: emptyList(),
        unpricedCount = o["narxsiz_soni"].asDouble()?.toInt()
            ?: o["narxsiz"].asDouble()?.toInt() ?: 0,
        unpricedNote = o["narxsiz_ogohlantirish"].asString(),
        replay = (o["takror"] as? JsonPrimitive)?.booleanOrNull ?: false,
    )
}
