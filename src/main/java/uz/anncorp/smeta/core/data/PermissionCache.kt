package uz.anncorp.smeta.core.data

/**
 * Caches the permission set of the last company asked about, keyed by its id.
 */
class PermissionCache(private val apiClient: ApiService) {
    @Volatile
    private var cache: Pair<Long, Set<String>?>? = null

    suspend fun hasPermission(companyId: Long): Boolean {
        // Holds one company only. A different id refetches and replaces the entry.
        cache?.let { (id, perms) -> if (id == companyId) return canRead(perms) }
        val perms = fetchCompanyPermissions(apiClient, companyId)
        cache = companyId to perms
        return canRead(perms)
    }
}
