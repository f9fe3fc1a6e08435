package uz.anncorp.smeta.core.data

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Ro'yxat so'rovi: `{amal:"royxat", kompaniya_id, obyekt_id}`.
 * Javob — [parseItems] orqali.
 */
fun buildListRequest(companyId: Long, objectId: Long): JsonObject = buildJsonObject {
    put("amal", "royxat")
    put("kompaniya_id", companyId)
    put("obyekt_id", objectId)
}

/**
 * Yaratish so'rovi: `{amal:"yarat", tur, format, kompaniya_id, obyekt_id, <param…>}`.
 * [GenItem.params] kalitlari to'g'ridan-to'g'ri so'rov maydonlariga qo'shiladi.
 */
fun buildCreateRequest(
    companyId: Long,
    objectId: Long,
    item: GenItem,
    format: String,
): JsonObject = buildJsonObject {
    put("amal", "yarat")
    put("tur", item.type)
    put("format", format)
    put("kompaniya_id", companyId)
    put("obyekt_id", objectId)
    // Params are put after the fixed fields, so a param with the same key replaces that field's
    // value.
    for ((key, value) in item.params) put(key, value)
}

/**
 * Ro'yxat javobi → [GenItem]lar. `ok` true bo'lmasa yoki `hujjatlar`
 * massiv bo'lmasa — null. `formatlar` bo'lmasa — bo'sh ro'yxat.
 */
fun parseItems(element: JsonElement?): List<GenItem>? {
    val obj = element.asJsonObject() ?: return null
    // A missing, false or non-boolean "ok" yields null, not an empty list.
    if ((obj["ok"] as? JsonPrimitive)?.booleanOrNull != true) return null
    val arr = obj["hujjatlar"].asJsonArray() ?: return null
    // Elements without a string "kalit" are dropped; the rest are kept.
    return arr.mapNotNull { it.toGenItem() }
}

private fun JsonElement.toGenItem(): GenItem? {
    val o = asJsonObject() ?: return null
    val key = o["kalit"].asString() ?: return null
    // toLong truncates toward zero: 2.9 becomes 2, -2.9 becomes -2.
    val params = o["parametrlar"].asJsonObject()
        ?.mapNotNull { (k, v) ->
            // faqat sonli parametrlar olinadi, butun songa qisqartiriladi
            v.asDouble()?.let { k to it.toLong() }
        }
        ?.toMap()
        .orEmpty()
    // Label falls back to the key when "sarlavha" is missing or blank; "tur" and "holat" default
    // to "".
    return GenItem(
        key = key,
        type = o["tur"].asString().orEmpty(),
        title = o["sarlavha"].asString()?.takeIf { it.isNotBlank() } ?: key,
        state = o["holat"].asString().orEmpty(),
        amount = o["summa"].asDouble(),
        params = params,
        formats = o["formatlar"].asJsonArray()
            ?.mapNotNull { it.asString() }
            .orEmpty(),
    )
}

/**
 * HTTP holati va backend xato kodini [SyncState]ga aylantiradi.
 *
 * Tartib muhim:
 *  - 0 — tarmoq yo'q.
 *  - 402 yoki `TOKEN_YETMAYDI` — token yetmaydi.
 *  - 401/403 — ruxsat yo'q.
 *  - ma'lum ma'lumot xatolari — ma'lumot to'liq emas.
 *  - qolgani — xato kodi (yoki "HTTP <holat>") bilan [SyncState.Failed].
 */
fun toApiResult(httpStatus: Int, errorCode: String?): SyncState = when {
    httpStatus == 0 -> SyncState.Offline
    // Checked before 401/403, so TOKEN_YETMAYDI wins even on a 403.
    httpStatus == 402 || errorCode == "TOKEN_YETMAYDI" -> SyncState.NoTokens
    httpStatus == 401 || httpStatus == 403 -> SyncState.Forbidden
    // A null code is never in the set: 500 with no code gives Failed("HTTP 500").
    errorCode in KNOWN_ERRORS -> SyncState.DataIncomplete
    else -> SyncState.Failed(errorCode ?: "HTTP $httpStatus")
}

private val KNOWN_ERRORS = setOf(
    "F2_QATOR_TOPILMADI",
    "QATOR_YOQ",
    "MALUMOT_OQILMADI",
    "F3_HISOBLANMADI",
    "SVOD_OQILMADI",
    "REESTR_OQILMADI",
)
