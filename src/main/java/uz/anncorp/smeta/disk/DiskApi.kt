package uz.anncorp.smeta.disk

import java.net.URLEncoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import uz.anncorp.smeta.core.data.ApiService
import uz.anncorp.smeta.core.data.ValueFormatter
import uz.anncorp.smeta.core.data.asDouble
import uz.anncorp.smeta.core.data.asJsonArray
import uz.anncorp.smeta.core.data.asJsonObject
import uz.anncorp.smeta.core.data.asString

// Disk endpoint paths + response parsing. Pure (no Android).

/** GET `hujjat-maydoni?amal=versiyalar&fayl_id=` → version history. */
fun versionsPath(fileId: Long): String = "/api/hujjat-maydoni?amal=versiyalar&fayl_id=$fileId"

/**
 * GET `hujjat-maydoni-ol` → file bytes.
 *  - [version] set → that exact stored version.
 *  - [preview] → adds `korish=1` for the preview rendition.
 */
fun openPath(id: Long, version: Int? = null, preview: Boolean = false): String {
    // A version of 0 is still sent. For example, openPath(5, 2, true) gives
    // "/api/hujjat-maydoni-ol?id=5&v=2&korish=1".
    val v = if (version != null) "&v=$version" else ""
    val k = if (preview) "&korish=1" else ""
    return "/api/hujjat-maydoni-ol?id=$id$v$k"
}

/**
 * Parse the `versiyalar` GET → versions in the order the server returns them.
 * Returns null when `ok` isn't true or the shape doesn't match.
 */
fun parseVersions(body: JsonElement?): List<DiskVersion>? {
    val obj = body.asJsonObject() ?: return null
    if ((obj["ok"] as? JsonPrimitive)?.booleanOrNull != true) return null
    // A missing `versiyalar` array gives null. Items that are not objects or lack `raqam` are
    // skipped, so the rest of the list is still returned.
    return obj["versiyalar"].asJsonArray()?.mapNotNull { el ->
        val o = el.asJsonObject() ?: return@mapNotNull null
        // `raqam` is read as a double and truncated, so 3.0 becomes 3.
        DiskVersion(
            number = o["raqam"].asDouble()?.toInt() ?: return@mapNotNull null,
            bytes = o["bayt"].asDouble()?.toLong(),
            mime = o["mime"].asString(),
            created = o["yaratildi"].asString(),
            by = o["kim"].asString(),
            current = (o["joriy"] as? JsonPrimitive)?.booleanOrNull == true,
        )
    }
}

// --- Download outcome mapping --------------------------------------------------------

internal const val MAX_DOWNLOAD_BYTES = 25L * 1024 * 1024 // per-download size cap

/**
 * Map a fetched file's status + headers + body to an [Outcome]. Pure/branch-only.
 *  - non-2xx → the matching explicit failure (402/403/413/404), so the caller shows a clear
 *    message instead of saving an error page.
 *  - transport → [DiskSaveStatus.OFFLINE].
 *  - 2xx with a non-empty body → an [Outcome.Attachment] (bytes); an empty body fails.
 */
fun parseDownload(
    status: Int,
    bytes: ByteArray?,
    mime: String?,
    filename: String?,
    defaultName: String,
    defaultMime: String?,
): Outcome = when {
    // Status 0 is the transport-failure marker, so it is checked before the 2xx range test.
    status == 0 -> Outcome.Failed(DiskSaveStatus.OFFLINE)
    status == 402 -> Outcome.Failed(DiskSaveStatus.PAYMENT)
    status == 413 -> Outcome.Failed(DiskSaveStatus.TOO_LARGE)
    status == 401 || status == 403 -> Outcome.Failed(DiskSaveStatus.FORBIDDEN)
    status == 404 -> Outcome.Failed(DiskSaveStatus.MISSING)
    // Catch-all for any other non-2xx status, or a 2xx with a null or empty body. It must stay
    // after the specific status checks, or those would collapse into FAILED.
    status !in 200..299 || bytes == null || bytes.isEmpty() -> Outcome.Failed(DiskSaveStatus.FAILED)
    else -> Outcome.Attachment(
        fileName = filename?.takeIf { it.isNotBlank() } ?: defaultName,
        mimeType = mime?.takeIf { it.isNotBlank() } ?: defaultMime ?: "application/octet-stream",
        bytes = bytes,
    )
}

/**
 * Open a file's bytes. [version] null = the live file (`hujjat-maydoni-ol?id=`); a number
 * opens that exact stored version (`&v=`). Transport goes through [ApiService.fetch].
 */
suspend fun fetchOpen(apiService: ApiService, file: DiskFile, version: Int?): Outcome {
    // The cap is 25 × 1024 × 1024 = 26,214,400 bytes.
    val r = apiService.fetch(openPath(file.fileId, version), MAX_DOWNLOAD_BYTES)
    return parseDownload(r.status, r.bytes, r.mime, r.filename, file.fileName, file.mime)
}

/** GET the version history. Null on error/offline. */
suspend fun fetchVersions(apiService: ApiService, fileId: Long): List<DiskVersion>? {
    val res = apiService.request(versionsPath(fileId))
    // Offline, an HTTP error and a bad shape all give null, and the caller cannot tell them apart.
    return if (res.isNetworkError || !res.isSuccess) null else parseVersions(res.body)
}

// --- File → account-system deep link ---------------------------------------------------
// Route map for the source domains a disk file can come from. Unknown/disconnected sources
// get no deep link.

private fun isPositive(n: Long?): Boolean = n != null && n > 0

/** `?k=v&…` of the pairs whose value is present and non-empty; "" when none are. */
private fun buildQuery(vararg qs: Pair<String, Any?>): String {
    // Pairs whose value is null or whose string form is empty are dropped, and values are
    // URL-encoded as UTF-8. For example, ("obyekt" to 7L, "f3" to 1, "davr" to null) gives
    // "?obyekt=7&f3=1".
    val parts = qs.filter { it.second?.toString()?.isNotEmpty() == true }.map { (k, v) ->
        "$k=${URLEncoder.encode(v.toString(), Charsets.UTF_8.name())}"
    }
    return if (parts.isEmpty()) "" else "?" + parts.joinToString("&")
}

private fun on(objectId: Long?, group: String?, path: String): DiskSystemTarget =
    DiskSystemTarget(group, path, objectId)

/**
 * Resolve (group, screen, objectID) for a disk file's origin, or null for a disconnected or
 * unknown source. Drives navigation/status only.
 */
fun resolveTarget(file: DiskFile): DiskSystemTarget? {
    // Lowercasing makes the type match case-insensitive. A null sourceType becomes "" and gets no
    // link.
    val type = file.sourceType?.lowercase().orEmpty()
    if (type.isEmpty()) return null // disconnected → no deep link
    // A non-positive route id is treated as absent.
    val hasObject = isPositive(file.objectId)
    // With objectId 0 or negative, every route below omits `obyekt`, and the target carries a null
    // object id.
    val objectId = if (hasObject) file.objectId else null
    // "YYYY-MM" off the key tail
    val period = file.key?.let { Regex("""(\d{4}-\d{2})$""").find(it)?.groupValues?.get(1) }

    // Any type not listed here yields null, so that file gets no deep link.
    return when (type) {
        "shartnoma" -> on(objectId, "tomonlar", "/admin/shartnoma-liniya")
        "smeta", "smeta_res", "smeta_lrv", "sverka_lrv_res" ->
            on(objectId, "smeta", "/admin/smeta" + buildQuery("obyekt" to objectId))
        "f2_akt" -> on(objectId, "f2", "/admin/f2-tarix" + buildQuery("obyekt" to objectId))
        "forma3" -> if (isPositive(file.sourceId)) {
            // With a positive sourceId the link ignores the key's period. Otherwise `davr` is
            // taken from the key, and it is dropped when the key has no trailing YYYY-MM.
            on(objectId, "nakop", "/admin/nakopitelniy" + buildQuery("obyekt" to objectId, "f3" to "shartnoma"))
        } else {
            on(
                objectId,
                "nakop",
                "/admin/nakopitelniy" + buildQuery("obyekt" to objectId, "f3" to 1, "davr" to period),
            )
        }
        "ostatka", "slichitelniy" ->
            on(objectId, "smeta", if (objectId != null) "/admin/holat/$objectId#slichitelniy" else "/admin/holat")
        "naryad" -> on(objectId, "naryad", "/admin/naryad" + buildQuery("obyekt" to objectId))
        "sverka_shartnoma" -> on(objectId, "nakop", "/admin/nakopitelniy" + buildQuery("f3" to "shartnoma"))
        "f2" -> if (isPositive(file.sourceId) && objectId != null) {
            // The act link needs both a positive sourceId and an object; otherwise it falls back
            // to the history screen.
            on(objectId, "f2", "/admin/f2-tayyorlash" + buildQuery("obyekt" to objectId, "akt" to file.sourceId))
        } else {
            on(objectId, "f2", "/admin/f2-tarix" + buildQuery("obyekt" to objectId))
        }
        "m29" -> on(objectId, "m29", "/admin/m29" + buildQuery("obyekt" to objectId))
        // AOSR is not owned by any account group → group null.
        "aosr" -> on(objectId, null, "/admin/aosr" + buildQuery("obyekt" to objectId))
        "shartnoma_oylik_paket" -> on(objectId, "f2", "/admin/f2-reestr")
        "nakopitelniy" -> on(objectId, "nakop", "/admin/nakopitelniy" + buildQuery("obyekt" to objectId))
        else -> null
    }
}

// --- file/version subtitles (dated) --------------------------------------------------------

/** "size · date · author" parts joined; blanks skipped. */
fun versionMeta(v: DiskVersion): String {
    // A blank size is dropped, so the joined text never starts with a separator.
    val size = formatSize(v.bytes).ifBlank { null }
    val date = v.created?.let { ValueFormatter.toDisplayDate(it) }
    return listOfNotNull(size, date, v.by).joinToString("  ·  ")
}

/** "size · v3 · date" for a live file. */
fun fileMeta(f: DiskFile): String {
    val size = formatSize(f.bytes).ifBlank { null }
    // A null version leaves out the "v" part entirely.
    val ver = f.version?.let { "v$it" }
    val date = f.updated?.let { ValueFormatter.toDisplayDate(it) }
    return listOfNotNull(size, ver, date).joinToString("  ·  ")
}
