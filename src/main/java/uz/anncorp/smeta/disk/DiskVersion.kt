package uz.anncorp.smeta.disk

/** Одна версия в истории файла диска. */
data class DiskVersion(
    val number: Int,
    val bytes: Long?,
    val mime: String?,
    val created: String?,
    val by: String?,
    val current: Boolean,
)
