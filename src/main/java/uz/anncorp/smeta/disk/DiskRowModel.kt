package uz.anncorp.smeta.disk

/** Модель строки списка диска. */
data class DiskRowModel(
    val key: String,
    val folder: Boolean,
    val id: Long,
    val name: String,
    val sub: String?,
    val meta: String?,
)
