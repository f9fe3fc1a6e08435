package uz.anncorp.smeta.core.data

class DocumentRepository(private val apiClient: ApiService) {

    suspend fun createDocument(companyId: Long, contractId: Long): List<GenItem>? {
        val resp = apiClient.request(
            "/api/hujjat-yarat", "POST", buildListRequest(companyId, contractId)
        )
        // Any unsuccessful response yields null.
        return if (resp.isSuccess) parseItems(resp.body) else null
    }

    suspend fun exportDocument(companyId: Long, contractId: Long, item: GenItem, format: String): SyncState {
        val body = buildCreateRequest(companyId, contractId, item, format)
        // Binary responses are capped at 25 MiB
        val resp = apiClient.send("/api/hujjat-yarat", body, 26214400L)

        // A successful response with a missing or empty body still goes to the error result.
        return if (resp.isSuccess && resp.bytes != null && resp.bytes.isNotEmpty()) {
            // A blank server MIME falls back by format; any format but pdf gets the spreadsheet
            // type.
            val mime = resp.mime?.takeIf { it.isNotBlank() }
                ?: if (format == "pdf") "application/pdf"
                else "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
            val fname = resp.filename ?: (sanitizeFileName(item.title, "hujjat") + "." + format)
            SyncState.Ready(fname, mime, resp.bytes)
        } else {
            toApiResult<Any>(resp.status, resp.code)
        }
    }
}
