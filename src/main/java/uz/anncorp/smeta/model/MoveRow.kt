package uz.anncorp.smeta.model

/** Bitta harakat yozuvi. */
data class MoveRow(
    val sana: String,
    val op: String,
    val nomi: String,
    val birligi: String,
    val miqdor: Double?,
    val kontragent: String?,
    val obyekt: String?,
    val narx: Double?,
    val summa: Double?,
    val summaQqs: Double?,
)
