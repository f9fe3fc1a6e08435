package uz.anncorp.smeta.core.data

/** Qator bo'yicha chegaradan oshish ogohlantirishi. */
data class OverWarning(
    val qatorId: Long,
    val nom: String,
    val bor: Double?,
    val qoshilmoqda: Double?,
    val chegara: Double?,
)
