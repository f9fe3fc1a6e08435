package uz.anncorp.smeta.model

/** Aktdagi bitta satr. */
data class ActRow(
    val qatorId: Long,
    val kod: String?,
    val nom: String,
    val birlik: String?,
    val hajm: Double?,
    val narx: Double?,
    val summa: Double?,
)
