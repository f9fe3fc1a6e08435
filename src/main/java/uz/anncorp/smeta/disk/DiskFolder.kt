package uz.anncorp.smeta.disk

/** A folder in the disk tree; [system] marks a system folder. */
data class DiskFolder(
    val folderId: Long,
    val folderName: String,
    val system: Boolean,
)
