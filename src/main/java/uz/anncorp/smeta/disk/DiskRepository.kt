/*
 * Loads disk listings through ApiService and turns each response into a DiskListResult; version
 * history and file opening pass straight through to helper functions given the same service.
 * Listing failures carry two flags: offline for network errors, forbidden for a missing company or
 * HTTP 403.
 */
package uz.anncorp.smeta.disk

import uz.anncorp.smeta.core.data.ApiService

/** Репозиторий диска: листинги, версии и открытие файлов. */
class DiskRepository(private val service: ApiService) {

    suspend fun loadListing(scope: DiskScope, companyId: Long?, parentId: Long? = null): DiskListResult {
        // Без компании скоуп «Компания» неразрешим — сразу отказ.
        if (scope == DiskScope.COMPANY && companyId == null) {
            return DiskListResult.Failed(offline = false, forbidden = true)
        }
        val path = buildListPath(scope, companyId, parentId)
        val result = service.request(path)
        // Network error is checked before status; e.g. status 500 gives Failed with both flags
        // false.
        return when {
            result.isNetworkError -> DiskListResult.Failed(offline = true, forbidden = false)
            !result.isSuccess -> DiskListResult.Failed(offline = false, forbidden = result.status == 403)
            else -> {
                val body = result.body
                // SHARED bodies parse as items, others as a listing; an unparseable body also
                // fails with both flags false.
                if (scope == DiskScope.SHARED) {
                    val items = parseItems(body)
                    if (items != null) DiskListResult.Shared(items) else DiskListResult.Failed(false, false)
                } else {
                    val listing = parseListing(body)
                    if (listing != null) DiskListResult.Listing(listing) else DiskListResult.Failed(false, false)
                }
            }
        }
    }

    /** История версий файла. */
    suspend fun fetchVersions(fileId: Long): List<DiskVersion>? =
        fetchVersions(service, fileId)

    /** Открывает файл; при заданном [version] — эту версию. */
    suspend fun fetchItem(file: DiskFile, version: Int?): Outcome =
        fetchOpen(service, file, version)

}
