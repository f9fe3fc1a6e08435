package uz.anncorp.smeta.disk

/** Модель строки списка диска. */
data class DiskRowModel(
    val key: String,
    val folder: Boolean,
    val id: Long,
    val title: String,
    val subtitle: String?,
    val trailing: String?,
)
