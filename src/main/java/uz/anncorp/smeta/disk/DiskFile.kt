package uz.anncorp.smeta.disk

/** A disk file: its current version plus aggregates. */
data class DiskFile(
    val fileId: Long,
    val fileName: String,
    val mime: String?,
    val bytes: Long?,
    val version: Int?,
    val updated: String?,
    val inTrash: Boolean,
    val comments: Int,
    val lockedBy: String?,
    val system: Boolean = false,
    val sourceType: String? = null,
    val sourceId: Long? = null,
    val objectId: Long? = null,
    val contractId: Long? = null,
    val key: String? = null,
)
