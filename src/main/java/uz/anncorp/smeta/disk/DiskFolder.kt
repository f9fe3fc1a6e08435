package uz.anncorp.smeta.disk

/** A folder in the disk tree; [system] marks a system folder. */
data class DiskFolder(
    val id: Long,
    val name: String,
    val system: Boolean,
)
