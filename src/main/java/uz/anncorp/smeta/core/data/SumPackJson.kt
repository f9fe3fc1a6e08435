/*
 * Builds the request body for an act's sum packet and parses the reply into a PackLookupResult,
 * turning each missing or malformed part into UnknownPack with its own code; errorMessage then
 * maps such codes to user text.
 */
package uz.anncorp.smeta.core.data

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** `POST /api/sb` so‘rov body va javob parse. */
fun buildSumPackRequest(aktId: Long): JsonObject = buildJsonObject {
    put("soro", "akt_summa_paket_v1")
    put("akt_id", aktId)
}

fun parseSumPackResponse(element: JsonElement?): PackLookupResult {
    val top = element.asJsonObject()
        ?: return PackLookupResult.UnknownPack("BAD_SHAPE")
    // A reply without a "natija" wrapper is read from the top object.
    val natija = top["natija"]?.asJsonObject() ?: top
    val ok = (natija["ok"] as? JsonPrimitive)?.booleanOrNull
    // Only an explicit false rejects; a missing "ok" falls through.
    if (ok == false) {
        return PackLookupResult.UnknownPack(natija["code"].asString())
    }
    val paket = natija["paket"]?.asJsonObject()
        ?: return PackLookupResult.UnknownPack("NO_PACKET")
    val summa = parseSumPack(paket)
        ?: return PackLookupResult.UnknownPack("NO_SUM")
    // Optional; 2.7 truncates to 2.
    val narxsiz = paket["narxsiz_soni"]?.asDouble()?.toInt()
    return PackLookupResult.KnownPack(summa, narxsiz)
}

fun errorMessage(code: String?): String? = when (code) {
    "PERMISSION_DENIED", "HTTP 403", "HIDDEN" -> null
    "OFFLINE" -> "Summa oflayn: serverdan olinmadi."
    else -> "Summa serverda hali hisoblanmagan yoki mavjud emas."
}
