package uz.anncorp.smeta.core.data

/** Bitta bildirishnoma satri. */
data class NotificationItem(
    val id: Long,
    val mavzu: String,
    val yaratildi: String?,
    val oqildi: Boolean,
    val zanjirId: Long?,
    val xatId: Long?,
)
