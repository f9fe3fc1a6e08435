/*
 * Wraps ApiService calls for document generation and the document approval chain, turning
 * responses into SyncState, ServerStatus or SyncResult values instead of throwing. createDocument
 * and exportDocument both post to the same generation endpoint, first to get the item list and
 * then to fetch one item as a file. loadIncoming and loadChainInfo read chains, and loadChainInfo
 * adds an AKT row and an object name from extra table queries. submitTurn reads the chain again
 * before posting a decision, so it needs no earlier call, but it refuses when the chain's active
 * step no longer matches.
 */
package uz.anncorp.smeta.core.data

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import uz.anncorp.smeta.disk.MAX_DOWNLOAD_BYTES

/**
 * Server hujjat-aylanish zanjirlari: kiruvchi ro'yxat, zanjir ma'lumoti
 * (manba AKT va obyekt nomi bilan) va qaror yuborish.
 */
class DocumentRepository(
    private val api: ApiService,
    /** Obyekt nomini mahalliy manbadan olish (null — topilmadi). */
    private val objectNameProvider: suspend (Long) -> String? = { null }
) {

    // Null means a non-success response; a successful body goes to parseItems, which decides the
    // list.
    suspend fun createDocument(companyId: Long, contractId: Long): List<GenItem>? {
        val resp = api.request(
            "/api/hujjat-yarat", "POST", buildListRequest(companyId, contractId)
        )
        return if (resp.isSuccess) parseItems(resp.body) else null
    }

    suspend fun exportDocument(companyId: Long, contractId: Long, item: GenItem, format: String): SyncState {
        val body = buildCreateRequest(companyId, contractId, item, format)
        // Binary responses are capped at 25 MiB
        val resp = api.send("/api/hujjat-yarat", body, MAX_DOWNLOAD_BYTES)

        // A success with a missing or empty body is still treated as failure and mapped by
        // toApiResult.
        return if (resp.isSuccess && resp.bytes != null && resp.bytes.isNotEmpty()) {
            // A blank server MIME type is ignored; the fallback is PDF only for format "pdf" and
            // the spreadsheet type for any other format string.
            val mime = resp.mime?.takeIf { it.isNotBlank() }
                ?: if (format == "pdf") "application/pdf"
                else "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
            // The server filename wins; otherwise the sanitized title, with "hujjat" as
            // sanitizeFileName's fallback, gets the format as its extension, so format "xlsx" ends
            // the name with ".xlsx".
            val fname = resp.filename ?: (sanitizeFileName(item.title, "hujjat") + "." + format)
            SyncState.Ready(fname, mime, resp.bytes)
        } else {
            toApiResult(resp.status, resp.code)
        }
    }

    /** Kiruvchi zanjirlar (bolim=kiruvchi). */
    suspend fun loadIncoming(companyId: Long): Pair<ServerStatus, List<ApprovalItem>> {
        // On a non-success response the status comes from toActionOutcome and the list is empty; a
        // body that does not parse as chains gives BAD_SHAPE.
        val res = api.request(
            "/api/hujjat-aylanish?bolim=kiruvchi&kompaniya_id=$companyId")
        if (!res.isSuccess)
            return toActionOutcome(res) to emptyList()
        val chains = parseChains(res.body)
            ?: return ServerStatus.Failed(code = "BAD_SHAPE") to emptyList()
        return ServerStatus.Ok to chains
    }

    /**
     * Zanjir bo'yicha to'liq ma'lumot (+ manba AKT va obyekt nomi):
     *  - detail — zanjir holati;
     *  - doc — hujjat ko'rinishi (turi/raqami/obyekti/oyi/summa; oy AKT'da
     *    bo'lmasa — zanjir created_at'dan).
     * Yordamchi so'rovlar muvaffaqiyatsiz bo'lsa, tegishli maydonlar null.
     */
    suspend fun loadChainInfo(companyId: Long, chainId: Long):
        Triple<ServerStatus, ApprovalDetail?, ApprovalDoc?> {
        val res = api.request(
            "/api/hujjat-aylanish?bolim=zanjir" +
                "&kompaniya_id=$companyId&zanjir_id=$chainId")
        if (!res.isSuccess)
            return Triple(toActionOutcome(res), null, null)
        val detail = parseChainDetail(res.body)
            ?: return Triple(ServerStatus.Failed(code = "BAD_SHAPE"),
                null, null)
        // A body describing a different chain than the one requested is rejected as BAD_SHAPE
        // instead of being shown.
        if (detail.id != chainId)
            return Triple(ServerStatus.Failed(code = "BAD_SHAPE"),
                null, null)

        var aktRow: JsonObject? = null
        // The AKT lookup runs only for chains sourced from t2_akt with a known sourceId; if it
        // fails, aktRow stays null and the AKT fields fall back or stay null.
        if (detail.sourceTable == "t2_akt" && detail.sourceId != null) {
            val akt = api.request("/api/sb", method = "POST",
                body = buildJsonObject {
                    put("jadval", "t2_akt")
                    put("filtr", "id=eq.${detail.sourceId}")
                    put("ustunlar", "id,raqam,oy,tur,hujjat_jami,obyekt_id")
                    put("limit", 1)
                })
            // A row counts only if its numeric id equals sourceId, so a response with other rows
            // is ignored.
            aktRow = parseRowsResponse(akt.body)?.rows
                ?.firstOrNull { it["id"].asDouble()?.toLong() == detail.sourceId }
        }
        // zanjirda obyekt_id bo'lmasa — AKT'dagi obyekt_id (musbat bo'lsa)
        val oid = detail.objectId
            ?: aktRow?.get("obyekt_id").asDouble()?.toLong()?.takeIf { it > 0 }
        var obName: String? = null
        if (oid != null) {
            // The local provider is tried first; the t2_obyekt query runs only when the provider
            // returns null.
            obName = objectNameProvider(oid)
            if (obName == null) {
                val ob = api.request("/api/sb", method = "POST",
                    body = buildJsonObject {
                        put("jadval", "t2_obyekt")
                        put("filtr", "id=eq.$oid")
                        put("ustunlar", "id,nom")
                        put("limit", 1)
                    })
                obName = parseRowsResponse(ob.body)?.rows
                    ?.firstOrNull { it["id"].asDouble()?.toLong() == oid }
                    ?.get("nom").asString()
            }
        }
        // The category comes from resolveCategory over the chain type and the AKT tur; the date
        // takes the AKT oy, or else the first 10 characters of createdAt, which is the date part
        // of an ISO-8601 timestamp.
        val doc = ApprovalDoc(
            tur = resolveCategory(
                detail.type, aktRow?.get("tur").asString()),
            raqam = aktRow?.get("raqam").asString(),
            obyekt = obName,
            sana = aktRow?.get("oy").asString()
                ?: detail.createdAt?.take(10),
            jami = aktRow?.get("hujjat_jami").asDouble())
        return Triple(ServerStatus.Ok, detail, doc)
    }

    /**
     * Tasdiqlash/bekor qilish qarorini yuboradi.
     * Avval zanjirni qayta o'qiydi: navbat bo'lmasa yoki bosqich
     * kutilgandan (expectedStepLabel, null bo'lmasa) o'zgargan bo'lsa —
     * yubormaydi.
     */
    suspend fun submitTurn(
        companyId: Long,
        chainId: Long,
        expectedStepLabel: String?,
        decision: ReviewDecision,
        comment: String?
    ): SyncResult {
        val res = api.request(
            "/api/hujjat-aylanish?bolim=zanjir" +
                "&kompaniya_id=$companyId&zanjir_id=$chainId")
        // Network errors are checked before isSuccess, so they map to OFFLINE instead of going
        // through toActionResult.
        if (res.isNetworkError) return SyncResult.Failed(ErrorKind.OFFLINE)
        if (!res.isSuccess) return toActionResult(res)
        val detail = parseChainDetail(res.body)
            ?: return SyncResult.Failed(ErrorKind.FAILED, "BAD_SHAPE")
        if (!detail.hasActiveStep) return SyncResult.Failed(ErrorKind.NOT_YOUR_TURN)
        // A null expectedStepLabel skips this comparison, so only the existence of an active step
        // is checked.
        if (expectedStepLabel != null && detail.activeStepLabel != expectedStepLabel)
            return SyncResult.Failed(ErrorKind.CHANGED)

        val body = buildChainDecisionBody(
            companyId, chainId, decision, comment)
        // The decision POST result goes through the same toActionResult mapping as a failed read
        // above.
        return toActionResult(
            api.request("/api/hujjat-aylanish", method = "POST", body = body))
    }
}
