/*
 * One entry of the SHARED scope listing, carried by DiskListResult.Shared.
 */
package uz.anncorp.smeta.disk

data class DiskSharedItem(
    val kind: String,
    val id: Long,
    val name: String,
    val mime: String?,
    val sharedBy: String?,
    val role: String?,
    val until: String?,
)
