/*
 * Turns one file's bytes and metadata into a multipart upload form, builds the JSON body that
 * links an uploaded document to an object on a date, and picks the text to show for a failed
 * ApiResult. The form's sha256 and size fields are computed from the same bytes that fill the
 * `fayl` part. The upload form and the link body each take an operationId from the caller.
 * mimeType reads only the text after the last dot, ignoring case, so "a.PDF" gives application/pdf
 * and a name with no dot gives the octet-stream default.
 */
package uz.anncorp.smeta.core.data

import java.security.MessageDigest
import java.util.Locale
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/*
 * Helpers for the file-upload protocol: the SHA-256 digest of the file, the multipart upload request,
 * the link-body JSON and the user-facing error text.
 */

fun sha256Hex(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

/** MIME by extension, default application/octet-stream. */
fun mimeType(fileName: String): String = when (fileName.substringAfterLast('.', "").lowercase(Locale.ROOT)) {
    "jpg", "jpeg" -> "image/jpeg"
    "png" -> "image/png"
    "heic" -> "image/heic"
    "webp" -> "image/webp"
    "pdf" -> "application/pdf"
    "doc" -> "application/msword"
    "docx" -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
    "xls" -> "application/vnd.ms-excel"
    "xlsx" -> "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
    "dwg" -> "application/acad"
    "txt" -> "text/plain"
    "zip" -> "application/zip"
    else -> "application/octet-stream"
}

/** Multipart upload request: text fields + the `fayl` part (filename + MIME). */
fun buildUploadRequest(
    companyId: Long,
    objectId: Long,
    type: String,
    operationId: String,
    fileName: String,
    bytes: ByteArray,
) = MultipartBody.Builder()
    .setType(MultipartBody.FORM)
    .addFormDataPart("kompaniya_id", companyId.toString())
    .addFormDataPart("obyekt_id", objectId.toString())
    .addFormDataPart("turi", type)
    .addFormDataPart("operation_id", operationId)
    .addFormDataPart("sha256", sha256Hex(bytes))
    .addFormDataPart("size", bytes.size.toString())
    .addFormDataPart(
        "fayl", sanitizeFileName(fileName, "fayl"),
        bytes.toRequestBody(mimeType(fileName).toMediaType())
    )
    .build()

/** Link body: source kind fixed to `umumiy`; a blank comment is left out, a long one cut to 500 chars. */
fun buildLinkBody(
    companyId: Long,
    objectId: Long,
    documentId: Long,
    date: String,
    comment: String?,
    operationId: String,
) = buildJsonObject {
    // The action field is a constant, so every body built here carries the same `amal` value.
    put("amal", "bogla")
    put("kompaniya_id", companyId)
    put("obyekt_id", objectId)
    put("document_id", documentId)
    put("manba_turi", "umumiy")
    put("sana", date)
    // Null and whitespace-only comments both leave the `izoh` key out rather than sending it
    // empty; a 600-character comment is sent as its first 500.
    comment?.takeIf { it.isNotBlank() }?.let { put("izoh", it.take(500)) }
    put("operation_id", operationId)
}

/**
 * Branches are tried in order and the first match wins, so a network error is reported even when a
 * status or code is also set.
 */
fun errorMessage(result: ApiResult): String = when {
    result.isNetworkError ->
        "Oflayn: yozib bo'lmaydi. Ro'yxatlar oxirgi saqlangan nusxadan ko'rsatilmoqda; o'zgartirish uchun internetga ulaning."
    // Either the HTTP status or the server code is enough: status 400 with code PERMISSION_DENIED
    // still gets this message.
    result.status == 403 || result.code == "PERMISSION_DENIED" ->
        "Bu obyektga fayl yuklash uchun ruxsatingiz yo'q."
    result.status == 413 || result.code == "FILE_TOO_LARGE" ->
        "Fayl juda katta (eng ko'pi 12 MB)."
    // Only the status triggers this branch. If the code is null and the status is 500, the message
    // ends in "HTTP 500".
    result.status == 415 -> "Bu turdagi faylni yuklab bo'lmaydi."
    else -> "Yuklab bo'lmadi: ${result.code ?: "HTTP ${result.status}"}"
}
