/*
 * Translates between the server's JSON protocol for approval chains and notifications and the
 * app's model types. Request builders return JsonObject bodies tagged with an "amal" action name.
 * Parsers first pass the reply through unwrapResponse, then map rows leniently: rows without a
 * numeric id are dropped, and some missing text fields default to empty. The two result mappers
 * turn an ApiResult into a SyncResult or a ServerStatus, checking for a network failure before
 * status and error codes. The functions keep no shared state and can be called in any order.
 */
package uz.anncorp.smeta.core.data

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

private val approverRoles: Set<String> = setOf(
    "superadmin",
    "admin",
    "boss",
    "rahbar",
    "director",
    "bugalter",
    "pto",
    "prorab",
)

// Strips the response envelope: null when "ok" is false, otherwise "natija" or the object itself.
fun unwrapResponse(element: JsonElement?): JsonObject? {
    val root = element.asJsonObject() ?: return null
    // Only an explicit boolean false counts as failure, so a missing or non-boolean "ok" such as
    // "no" lets the object through.
    if ((root["ok"] as? JsonPrimitive)?.booleanOrNull == false) return null
    // When "natija" is absent or not an object, the root itself is returned, so payloads without
    // an envelope still parse.
    return root["natija"].asJsonObject() ?: root
}

/**
 * Filter "f2" overrides any category, and a null category becomes an empty string.
 */
fun resolveCategory(category: String?, filter: String?): String =
    if (filter == "f2") "f2" else category.orEmpty()

fun buildChainDecisionBody(
    companyId: Long,
    chainId: Long,
    decision: ReviewDecision,
    comment: String?,
): JsonObject = buildJsonObject {
    put("amal", "zanjir_qaror")
    put("kompaniya_id", companyId)
    put("zanjir_id", chainId)
    put("qaror", decision.wire)
    // Blank or whitespace-only comments leave out the "izoh" key entirely, and longer text keeps
    // only its first 2000 characters.
    val cleanComment = comment?.trim()
    if (!cleanComment.isNullOrEmpty()) put("izoh", cleanComment.take(2_000))
}

fun toActionResult(apiResult: ApiResult): SyncResult {
    // A code set on ApiResult wins, and the body's top-level "code" field is only a fallback.
    val rawCode = apiResult.code ?: extractErrorCode(apiResult.body)
    return when {
        // Branch order matters: a network error wins over any code, and NAVBAT_EMAS maps to
        // NOT_YOUR_TURN whatever the status.
        apiResult.isNetworkError -> SyncResult.Failed(ErrorKind.OFFLINE)
        rawCode == "NAVBAT_EMAS" -> SyncResult.Failed(ErrorKind.NOT_YOUR_TURN, rawCode)
        apiResult.status == 403 &&
            rawCode == "ROL_YETARLI_EMAS" -> SyncResult.Failed(ErrorKind.ROLE, rawCode)
        // ROL_YETARLI_EMAS gives ROLE with any status, because this branch also tests it. Any
        // other code on a 403, or AZO_EMAS with any status, gives FORBIDDEN; for example, status
        // 200 with AZO_EMAS gives FORBIDDEN.
        apiResult.status == 403 ||
            rawCode == "AZO_EMAS" ||
            rawCode == "ROL_YETARLI_EMAS"
        -> SyncResult.Failed(if (rawCode == "ROL_YETARLI_EMAS") ErrorKind.ROLE else ErrorKind.FORBIDDEN, rawCode)
        // With no code, the detail falls back to the status, for example "HTTP 500".
        !apiResult.isSuccess -> SyncResult.Failed(ErrorKind.FAILED, rawCode ?: "HTTP ${apiResult.status}")
        else -> {
            // An HTTP success still fails when the body says "ok" is false.
            val ok = (apiResult.body.asJsonObject()?.get("ok") as? JsonPrimitive)?.booleanOrNull
            if (ok == false) SyncResult.Failed(ErrorKind.FAILED, rawCode ?: "HTTP ${apiResult.status}")
            else SyncResult.Done
        }
    }
}

/**
 * Reads "code" only from the top-level object, not from inside "natija".
 */
private fun extractErrorCode(element: JsonElement?): String? =
    element.asJsonObject()?.get("code").asString()

fun parseInboxPage(element: JsonElement?): NotificationList? {
    val data = unwrapResponse(element) ?: return null
    val rows = data["qatorlar"].asJsonArray() ?: return null
    val items = rows.mapNotNull { row ->
        val value = row.asJsonObject() ?: return@mapNotNull null
        // Ids are read as numbers and truncated, so 12.0 becomes 12, and rows without an id are
        // dropped.
        val id = value["id"].asDouble()?.toLong() ?: return@mapNotNull null
        val params = value["parametrlar"].asJsonObject()
        // oqildi is true whenever that field holds a string, and chain or letter ids of zero or
        // below become null.
        NotificationItem(
            id = id,
            mavzu = value["mavzu"].asString().orEmpty(),
            yaratildi = value["yaratildi"].asString(),
            oqildi = value["oqildi"].asString() != null,
            zanjirId = params?.get("zanjir_id").asDouble()?.toLong()?.takeIf { it > 0 },
            xatId = params?.get("xat_id").asDouble()?.toLong()?.takeIf { it > 0 },
        )
    }
    return NotificationList(
        items = items,
        unread = data["oqilmagan"].asDouble()?.toInt() ?: items.count { !it.oqildi },
    )
}

/**
 * Matching is exact, and any unlisted type becomes OTHER.
 */
fun parseNotificationType(value: String): ApprovalStatus =
    when (value) {
        "hujjat.xat_keldi" -> ApprovalStatus.LETTER
        "hujjat.tasdiq_kutmoqda" -> ApprovalStatus.APPROVAL_WAITING
        "hujjat.qaytarildi" -> ApprovalStatus.RETURNED
        "hujjat.tasdiqlandi" -> ApprovalStatus.APPROVED
        "hujjat.rad_etildi" -> ApprovalStatus.REJECTED
        "hujjat.muddat_yaqin" -> ApprovalStatus.DEADLINE_NEAR
        "hujjat.muddat_otdi" -> ApprovalStatus.DEADLINE_PASSED
        "chizma.chiqdi" -> ApprovalStatus.DRAWING
        "chizma.qaror" -> ApprovalStatus.DRAWING_DECISION
        else -> ApprovalStatus.OTHER
    }

fun buildMarkReadBody(ids: List<Long>): JsonObject = buildJsonObject {
    put("amal", "bildirishnoma_oqildi")
    // Ids are sent in the given order without removing duplicates, and an empty list sends an
    // empty array.
    put("idlar", buildJsonArray { ids.forEach { add(JsonPrimitive(it)) } })
}

/**
 * Only ApiResult.code is used here, and the body is never read.
 */
fun toActionOutcome(apiResult: ApiResult): ServerStatus =
    when {
        apiResult.isNetworkError -> ServerStatus.Offline
        apiResult.status == 403 -> ServerStatus.Forbidden
        else -> ServerStatus.Failed(apiResult.code ?: "HTTP ${apiResult.status}")
    }

fun parseChains(element: JsonElement?): List<ApprovalItem>? {
    val data = unwrapResponse(element) ?: return null
    // Null means the envelope or the "zanjirlar" array is missing, while an empty array yields an
    // empty list.
    val rows = data["zanjirlar"].asJsonArray() ?: return null
    return rows.mapNotNull { row ->
        val value = row.asJsonObject() ?: return@mapNotNull null
        // raund defaults to 1, and kechikkan is true only for a literal boolean true.
        ApprovalItem(
            id = value["id"].asDouble()?.toLong() ?: return@mapNotNull null,
            tur = value["hujjat_turi"].asString().orEmpty(),
            sarlavha = value["sarlavha"].asString().orEmpty(),
            raund = value["raund"].asDouble()?.toInt() ?: 1,
            yaratildi = value["yaratildi"].asString(),
            muddat = value["muddat"].asString(),
            rol = value["rol"].asString(),
            egasi = value["egasi_nom"].asString(),
            kechikkan = (value["kechikkan"] as? JsonPrimitive)?.booleanOrNull == true,
        )
    }
}

fun parseChainDetail(element: JsonElement?): ApprovalDetail? {
    val data = unwrapResponse(element) ?: return null
    val zanjir = data["zanjir"].asJsonObject() ?: return null
    // A missing "qadamlar" gives no steps, steps without tartib are dropped, and the received
    // order is kept.
    val steps = data["qadamlar"].asJsonArray()?.mapNotNull { step ->
        val value = step.asJsonObject() ?: return@mapNotNull null
        ApprovalStep(
            tartib = value["tartib"].asDouble()?.toInt() ?: return@mapNotNull null,
            rol = value["rol"].asString().orEmpty(),
            holat = value["holat"].asString().orEmpty(),
            muddat = value["muddat"].asString(),
            izoh = value["izoh"].asString(),
            men = (value["men"] as? JsonPrimitive)?.booleanOrNull == true,
        )
    }.orEmpty()
    // A zanjir without a numeric id makes the whole result null even when steps were parsed, and
    // object or source ids of zero or below become null.
    return ApprovalDetail(
        id = zanjir["id"].asDouble()?.toLong() ?: return null,
        type = zanjir["hujjat_turi"].asString().orEmpty(),
        title = zanjir["sarlavha"].asString().orEmpty(),
        status = zanjir["holat"].asString().orEmpty(),
        round = zanjir["raund"].asDouble()?.toInt() ?: 1,
        objectId = zanjir["obyekt_id"].asDouble()?.toLong()?.takeIf { it > 0 },
        sourceTable = zanjir["manba_jadval"].asString(),
        sourceId = zanjir["manba_id"].asDouble()?.toLong()?.takeIf { it > 0 },
        createdAt = zanjir["yaratildi"].asString(),
        steps = steps,
    )
}
