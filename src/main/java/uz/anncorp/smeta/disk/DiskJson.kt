/*
 * Turns document-space requests and replies into display data: the scope selects which listing
 * path is called, parseListing and parseItems convert JSON replies into listing and shared-item
 * models, and the toRows extensions flatten those models into one list of DiskRowModel rows. Both
 * parsers return null when the body is not an object or its ok is not true, and skip single
 * malformed entries instead of failing. File rows get their subtitle from formatSize and the
 * version, and their trailing text from ValueFormatter.toDisplayDate.
 */
package uz.anncorp.smeta.disk

import java.math.BigDecimal
import java.math.RoundingMode
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import uz.anncorp.smeta.core.data.ValueFormatter
import uz.anncorp.smeta.core.data.asDouble
import uz.anncorp.smeta.core.data.asJsonArray
import uz.anncorp.smeta.core.data.asJsonObject
import uz.anncorp.smeta.core.data.asString

/**
 * Builds the document-space API paths and converts its JSON responses into disk data models.
 */
fun buildListPath(scope: DiskScope, company: Long?, folder: Long?): String = when (scope) {
    // MINE ignores the company; the folder filter is appended only when a folder is given.
    DiskScope.MINE -> "/api/hujjat-maydoni?amal=royxat" + (folder?.let { "&papka_id=$it" } ?: "")
    DiskScope.COMPANY -> {
        // A null company is sent as kompaniya_id=0.
        val companyId = company ?: 0L
        "/api/hujjat-maydoni?amal=royxat&kompaniya_id=$companyId" + (folder?.let { "&papka_id=$it" } ?: "")
    }
    // SHARED ignores both company and folder.
    DiskScope.SHARED -> "/api/hujjat-maydoni?amal=ulashilgan"
    // In trash, the company filter is added only when a company is given.
    DiskScope.TRASH -> "/api/hujjat-maydoni?amal=royxat&savat=1" + (company?.let { "&kompaniya_id=$it" } ?: "")
}

/**
 * Missing papkalar, fayllar or yol arrays give empty lists, not null, so only a non-object body or
 * a non-true ok yields null.
 */
fun parseListing(root: JsonElement?): DiskListing? {
    val body = root.asJsonObject() ?: return null
    // Any response whose "ok" is not boolean true counts as a failure, and the caller gets null.
    if ((body["ok"] as? JsonPrimitive)?.booleanOrNull != true) return null

    // Entries without a numeric id or with a blank name are dropped.
    val folders = body["papkalar"].asJsonArray()?.mapNotNull { el ->
        val obj = el.asJsonObject() ?: return@mapNotNull null
        // Ids go through Double and are truncated, so 7.9 becomes 7.
        val id = obj["id"].asDouble()?.toLong() ?: return@mapNotNull null
        val name = obj["nom"].asString().orEmpty()
        if (name.isBlank()) return@mapNotNull null
        // system is true only for a JSON boolean true; a missing key or any other value gives
        // false.
        DiskFolder(folderId = id, folderName = name, system = (obj["tizim"] as? JsonPrimitive)?.booleanOrNull == true)
    }.orEmpty()

    val files = body["fayllar"].asJsonArray()?.mapNotNull { el ->
        val obj = el.asJsonObject() ?: return@mapNotNull null
        val id = obj["id"].asDouble()?.toLong() ?: return@mapNotNull null
        val name = obj["nom"].asString().orEmpty()
        if (name.isBlank()) return@mapNotNull null
        // inTrash is true whenever savatda reads as a string, whatever its content; the comment
        // count defaults to 0, while size, version and the source, object and contract ids stay
        // null when absent.
        DiskFile(
            fileId = id,
            fileName = name,
            mime = obj["mime"].asString(),
            bytes = obj["bayt"].asDouble()?.toLong(),
            version = obj["versiya"].asDouble()?.toInt(),
            updated = obj["yangilandi"].asString(),
            inTrash = obj["savatda"].asString() != null,
            comments = obj["izohlar"].asDouble()?.toInt() ?: 0,
            lockedBy = obj["qulf_ism"].asString(),
            system = (obj["tizim_hujjat"] as? JsonPrimitive)?.booleanOrNull == true,
            sourceType = obj["manba_turi"].asString(),
            sourceId = obj["manba_id"].asDouble()?.toLong(),
            objectId = obj["obyekt_id"].asDouble()?.toLong(),
            contractId = obj["shartnoma_id"].asDouble()?.toLong(),
            key = obj["hujjat_kalit"].asString()
        )
    }.orEmpty()

    // Unlike folders and files, breadcrumbs keep blank names and drop only entries without an id.
    val crumbs = body["yol"].asJsonArray()?.mapNotNull { el ->
        val obj = el.asJsonObject() ?: return@mapNotNull null
        DiskCrumb(
            id = obj["id"].asDouble()?.toLong() ?: return@mapNotNull null,
            name = obj["nom"].asString().orEmpty()
        )
    }.orEmpty()

    // level, companyId and personal come from the top of the body; personal is false unless it is
    // a boolean true.
    return DiskListing(
        level = body["daraja"].asDouble()?.toInt(),
        companyId = body["kompaniya_id"].asDouble()?.toLong(),
        personal = (body["shaxsiy"] as? JsonPrimitive)?.booleanOrNull == true,
        path = crumbs,
        folders = folders,
        files = files
    )
}

/**
 * Requires ok to be boolean true, as parseListing does.
 */
fun parseItems(root: JsonElement?): List<DiskSharedItem>? {
    val body = root.asJsonObject() ?: return null
    if ((body["ok"] as? JsonPrimitive)?.booleanOrNull != true) return null
    // A missing "royxat" array returns null rather than an empty list.
    return body["royxat"].asJsonArray()?.mapNotNull { el ->
        val obj = el.asJsonObject() ?: return@mapNotNull null
        // An item without turi counts as a file ("fayl"); one without an id or with a blank name
        // is dropped.
        DiskSharedItem(
            kind = obj["turi"].asString() ?: "fayl",
            id = obj["id"].asDouble()?.toLong() ?: return@mapNotNull null,
            name = obj["nom"].asString().orEmpty().ifBlank { return@mapNotNull null },
            mime = obj["mime"].asString(),
            sharedBy = obj["bergan"].asString(),
            role = obj["daraja"].asString(),
            until = obj["tugaydi"].asString()
        )
    }
}

/**
 * Gives a short size with a comma as decimal separator; e.g. 1048576 bytes divide once to 1024,
 * the loop divides again, and the result is "1,0 MB".
 */
fun formatSize(bytes: Long?): String {
    // Null or negative sizes yield an empty string, which the row subtitle treats as absent.
    if (bytes == null || bytes < 0) return ""
    // Sizes under 1024 stay in whole bytes, e.g. 1023 gives "1023 B" and 0 gives "0 B".
    if (bytes < 1024) return "$bytes B"
    val units = listOf("KB", "MB", "GB", "TB")
    // Six decimal places during the repeated division keep the final one-decimal rounding
    // accurate.
    var value = BigDecimal(bytes).divide(BigDecimal(1024), 6, RoundingMode.HALF_UP)
    // index starts at KB because one division has already been done above.
    var index = 0
    // Division stops at TB, so anything larger stays in TB with a large number, e.g. 2^50 bytes
    // gives "1024 TB".
    while (value >= BigDecimal(1024) && index < units.lastIndex) {
        value = value.divide(BigDecimal(1024), 6, RoundingMode.HALF_UP)
        index++
    }
    // Values of 100 or more drop the decimal and the separator becomes a comma: 1536 bytes gives
    // "1,5 KB", 153600 bytes gives "150 KB".
    return value.setScale(if (value >= BigDecimal(100)) 0 else 1, RoundingMode.HALF_UP)
        .toPlainString()
        .replace('.', ',') + " " + units[index]
}

/**
 * Keys are prefixed "p" for folders and "f" for files, so a folder and a file with the same id
 * never share a key.
 */
fun DiskListing.toRows(): List<DiskRowModel> = folders.map { folder ->
    DiskRowModel(
        key = "p" + folder.folderId,
        folder = true,
        id = folder.folderId,
        title = folder.folderName,
        subtitle = null,
        trailing = null
    )
} + files.map { file ->
    DiskRowModel(
        key = "f" + file.fileId,
        folder = false,
        id = file.fileId,
        title = file.fileName,
        subtitle = listOfNotNull(formatSize(file.bytes).ifBlank { null }, file.version?.let { "v$it" })
            .joinToString("  \u00B7  ")
            .ifBlank { null },
        trailing = file.updated?.let { ValueFormatter.toDisplayDate(it) }
    )
}

/**
 * The first letter of the kind ("p" for "papka", "f" for the default "fayl") gives the same key
 * scheme as the listing rows.
 */
fun List<DiskSharedItem>.toRows(): List<DiskRowModel> = map { item ->
    DiskRowModel(
        key = item.kind.take(1) + item.id,
        folder = item.kind == "papka",
        id = item.id,
        title = item.name,
        subtitle = item.sharedBy,
        trailing = item.until?.let { ValueFormatter.toDisplayDate(it) }
    )
}
