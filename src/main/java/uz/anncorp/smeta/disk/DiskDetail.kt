package uz.anncorp.smeta.disk

/**
 * Detail state of one file: its versions, whether loading them failed, a busy flag and a notice.
 */
data class DiskDetail(
    val file: DiskFile,
    val versions: List<DiskVersion>? = null,
    val versionsFailed: Boolean = false,
    val busy: Boolean = false,
    val notice: DiskSaveStatus? = null
)
