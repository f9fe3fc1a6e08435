package uz.anncorp.smeta.disk

/**
 * COMPANY needs a companyId. SHARED is decoded as items rather than a listing.
 */
enum class DiskScope { MINE, COMPANY, SHARED, TRASH }
