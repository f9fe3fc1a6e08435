/*
 * Sends the sum-pack request and reduces transport failures to UnknownPack codes before parsing a
 * successful body.
 */
package uz.anncorp.smeta.core.data

/** Akt summa paketini faqat server javobidan oladi. */
class SumPackRepository(private val api: ApiService) {
    suspend fun fetchSumPack(aktId: Long): PackLookupResult {
        val result = api.request("/api/sb", "POST", buildSumPackRequest(aktId))
        if (result.isNetworkError) {
            return PackLookupResult.UnknownPack("OFFLINE")
        }
        // A server-supplied code wins; otherwise the status forms one, e.g. "HTTP 403", which
        // errorMessage hides.
        if (!result.isSuccess) {
            return PackLookupResult.UnknownPack(
                result.code ?: "HTTP ${result.status}",
            )
        }
        return parseSumPackResponse(result.body)
    }
}
