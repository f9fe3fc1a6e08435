package uz.anncorp.smeta.disk

/** Декодированная листинг-страница. */
data class DiskListing(
    val level: Int?,
    val companyId: Long?,
    val personal: Boolean,
    val path: List<DiskCrumb>,
    val folders: List<DiskFolder>,
    val files: List<DiskFile>,
)
