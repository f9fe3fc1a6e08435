/*
 * Uploads a file through api.submitForm and, for photo evidence, registers the resulting document
 * through POST /api/foto-dalil. Both public methods check the size, draw one key from
 * keyGenerator, build the upload request with type foto_dalil or hujjat, and extract a positive
 * document_id from the JSON body. uploadPhoto then passes that id and the same key to
 * linkDocument, which may send a second yangila request that ties the evidence record to a source
 * row. Failures detected here come back as ErrorResult, and success carries the uploaded document
 * id.
 */
package uz.anncorp.smeta.core.data

import java.time.LocalDate
import java.util.UUID
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull

/**
 * Foto-dalil va hujjat fayllarini /submit-form orqali yuklaydi,
 * foto-dalilni esa /api/foto-dalil bilan bog'laydi.
 */
class EvidenceUploader(
    private val api: ApiService,
    private val keyGenerator: () -> String = { UUID.randomUUID().toString() },
) {
    /**
     * /submit-form foto_dalil + /api/foto-dalil link — 2 bosqich.
     * Har bir bosqich xatosi [SubmitResult2.ErrorResult] bo'lib qaytadi.
     */
    suspend fun uploadPhoto(
        companyId: Long,
        objectId: Long,
        fileName: String,
        bytes: ByteArray,
        sourceId: Long? = null,
        sourceTable: String? = null,
        date: String = LocalDate.now().toString(),
    ): SubmitResult2 {
        // Empty and oversized input is rejected before a key is drawn or any request is sent. The
        // limit is 12 * 1024 * 1024 = 12,582,912 bytes, so a file of exactly that size passes.
        if (bytes.isEmpty()) return SubmitResult2.ErrorResult("Fayl bo'sh.")
        if (bytes.size > 12 * 1024 * 1024) {
            return SubmitResult2.ErrorResult(
                "Fayl juda katta (eng ko'pi 12 MB).",
            )
        }

        // The same key is the upload's operationId and is later passed to buildLinkBody, so both
        // steps of one photo share it.
        val key = keyGenerator()

        // 1) Fayl yuklash (foto_dalil rejimi).
        val request = buildUploadRequest(
            companyId = companyId,
            objectId = objectId,
            type = "foto_dalil",
            operationId = key,
            fileName = fileName,
            bytes = bytes,
        )
        val submitResult = api.submitForm(companyId, objectId, request)
        if (!submitResult.isSuccess) {
            return SubmitResult2.ErrorResult(errorMessage(submitResult))
        }
        // Only an explicit boolean false fails here. A body that is not an object, has no ok field
        // or has a non-boolean ok falls through to the document_id check.
        if (((submitResult.body as? JsonObject)?.get("ok") as? JsonPrimitive)?.booleanOrNull == false) {
            // {"ok":false} — muvaffaqiyatsiz javob bilan bir xil.
            return SubmitResult2.ErrorResult(errorMessage(submitResult))
        }
        // document_id is read as a number and truncated, so 42 or 42.0 gives 42. A missing,
        // non-numeric, zero or negative value returns the malformed-response error.
        val documentId = ((submitResult.body as? JsonObject)?.get("document_id") as? JsonPrimitive)
            ?.doubleOrNull?.toLong()?.takeIf { it > 0 }
            ?: return SubmitResult2.ErrorResult("Server javobi noto'g'ri.")

        // 2) Hujjatni foto-dalilga bog'lash va (ixtiyoriy) manba qatorga ulash.
        return linkDocument(companyId, objectId, documentId, date, sourceId, sourceTable, key)
    }

    /** /submit-form hujjat rejimida fayl yuklaydi. */
    suspend fun uploadDocument(
        companyId: Long,
        objectId: Long,
        fileName: String,
        bytes: ByteArray,
    ): SubmitResult2 {
        if (bytes.isEmpty()) return SubmitResult2.ErrorResult("Fayl bo'sh.")
        if (bytes.size > 12 * 1024 * 1024) {
            return SubmitResult2.ErrorResult(
                "Fayl juda katta (eng ko'pi 12 MB).",
            )
        }

        val key = keyGenerator()
        val request = buildUploadRequest(
            companyId = companyId,
            objectId = objectId,
            type = "hujjat",
            operationId = key,
            fileName = fileName,
            bytes = bytes,
        )
        val submitResult = api.submitForm(companyId, objectId, request)
        if (!submitResult.isSuccess) {
            return SubmitResult2.ErrorResult(errorMessage(submitResult))
        }
        if (((submitResult.body as? JsonObject)?.get("ok") as? JsonPrimitive)?.booleanOrNull == false) {
            return SubmitResult2.ErrorResult(errorMessage(submitResult))
        }
        val documentId = ((submitResult.body as? JsonObject)?.get("document_id") as? JsonPrimitive)
            ?.doubleOrNull?.toLong()?.takeIf { it > 0 }
            ?: return SubmitResult2.ErrorResult("Server javobi noto'g'ri.")
        // Documents are not linked, so the result holds only the uploaded id.
        return SubmitResult2.DoneResult(documentId)
    }

    /** /api/foto-dalil link + (sourceId berilsa) dalilni qatorga bog'lash. */
    private suspend fun linkDocument(
        companyId: Long,
        objectId: Long,
        documentId: Long,
        date: String,
        sourceId: Long?,
        sourceTable: String?,
        key: String,
    ): SubmitResult2 {
        val linkBody = buildLinkBody(companyId, objectId, documentId, date, sourceTable, key)
        val linkResult = api.request("/api/foto-dalil", "POST", linkBody)
        // The link counts as successful when the call succeeded and ok is not an explicit false,
        // so a missing ok field counts as success.
        val linkOk = linkResult.isSuccess &&
            ((linkResult.body as? JsonObject)?.get("ok") as? JsonPrimitive)?.booleanOrNull != false
        if (!linkOk) return SubmitResult2.ErrorResult(errorMessage(linkResult))

        // Qator bog'lash (ixtiyoriy) — /api/foto-dalil yangila.
        if (sourceId != null) {
            // The evidence id comes from a top-level id and falls back to natija.id. For example,
            // {"natija":{"id":7}} gives 7.
            val dalilId = (linkResult.body as? JsonObject)?.let { obj ->
                (obj["id"] as? JsonPrimitive)?.doubleOrNull?.toLong()
                    ?: ((obj["natija"] as? JsonObject)?.get("id") as? JsonPrimitive)?.doubleOrNull?.toLong()
            }
            // If no id can be found, the row-linking step is skipped silently and the method still
            // reports success.
            if (dalilId != null) {
                // Javob natijasi tekshirilmaydi.
                api.request(
                    "/api/foto-dalil",
                    "POST",
                    buildJsonObject {
                        put("amal", JsonPrimitive("yangila"))
                        put("kompaniya_id", JsonPrimitive(companyId))
                        put("id", JsonPrimitive(dalilId))
                        put("manba_ozgar", JsonPrimitive(true))
                        put("manba_turi", JsonPrimitive("qator"))
                        put("manba_id", JsonPrimitive(sourceId))
                    },
                )
            }
        }
        // The returned id belongs to the uploaded document, not to the evidence record dalilId.
        return SubmitResult2.DoneResult(documentId)
    }
}
