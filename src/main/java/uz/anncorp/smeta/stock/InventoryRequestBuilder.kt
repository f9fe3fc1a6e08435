/*
 * Builds JSON request bodies for three stock actions: a free-text analysis ("tahlil"), a
 * confirmation that carries a token ("tasdiq"), and an analysis with a ready receipt or issue
 * command nested under "buyruq". Each body carries the company and warehouse ids. Text values are
 * trimmed and cut to a fixed length before they are put.
 */
package uz.anncorp.smeta.stock

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Only the prefix is checked, ignoring case. For example, "RU" or "ru-RU" gives "rus", while "en"
 * or an empty string gives "uzb".
 */
fun languageCode(language: String): String =
    if (language.lowercase().startsWith("ru")) "rus" else "uzb"

/** Tahlil so'rovi — foydalanuvchi matni bilan. */
fun buildAnalysisRequest(
    kompaniyaId: Long,
    skladId: Long,
    matn: String,
    til: String,
    narxRejim: String? = null,
): JsonObject = buildJsonObject {
    put("amal", "tahlil")
    put("kompaniya_id", kompaniyaId)
    put("sklad_id", skladId)
    put("til", languageCode(til))
    put("matn", matn.trim().take(500))
    // Only the two exact values "bilan" and "siz" are sent. Null, or any other spelling, leaves
    // the key out.
    if (narxRejim == "bilan" || narxRejim == "siz") {
        put("narx_rejim", narxRejim)
    }
}

/** Tasdiqlash so'rovi. */
fun buildConfirmRequest(
    kompaniyaId: Long,
    skladId: Long,
    token: String,
): JsonObject = buildJsonObject {
    put("amal", "tasdiq")
    put("kompaniya_id", kompaniyaId)
    put("sklad_id", skladId)
    put("token", token)
}

/** Tayyor buyruq (`buyruq`) bilan tahlil so'rovi — kirim yoki chiqim. */
fun buildMovementRequest(
    kompaniyaId: Long,
    skladId: Long,
    type: MovementType,
    nomi: String,
    birlik: String,
    miqdor: Double,
    kontragent: String,
    izoh: String,
    obyekt: String?,
    narx: Double? = null,
    narxRejim: String? = null,
): JsonObject = buildJsonObject {
    put("amal", "tahlil")
    put("kompaniya_id", kompaniyaId)
    put("sklad_id", skladId)
    val cmd = buildJsonObject {
        // Only ISSUE becomes "chiqim". RECEIVE, EDIT, BALANCE and UNKNOWN are all sent as
        // "prixod".
        put("amal", if (type == MovementType.ISSUE) "chiqim" else "prixod")
        put("nomi", nomi.trim().take(500))
        put("miqdor", miqdor)
        if (birlik.isNotBlank()) put("birlik", birlik.trim().take(100))
        if (kontragent.isNotBlank()) put("kontragent", kontragent.trim().take(500))
        if (izoh.isNotBlank()) put("izoh", izoh.trim().take(1000))
        if (!obyekt.isNullOrBlank()) put("obyekt", obyekt.trim().take(200))
        // A price is sent only for non-issue moves with a positive price. In that case the mode
        // defaults to "bilan" unless it is exactly "siz", whereas buildAnalysisRequest drops
        // unknown modes.
        if (type != MovementType.ISSUE && narx != null && narx > 0) {
            put("narx", narx)
            put("narx_rejim", if (narxRejim == "siz") "siz" else "bilan")
        }
    }
    put("buyruq", cmd)
}
