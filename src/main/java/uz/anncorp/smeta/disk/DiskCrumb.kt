package uz.anncorp.smeta.disk

/** One breadcrumb item in the folder path. */
data class DiskCrumb(val id: Long, val name: String)
