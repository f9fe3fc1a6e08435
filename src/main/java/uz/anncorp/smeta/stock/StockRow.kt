package uz.anncorp.smeta.stock

import kotlinx.serialization.Serializable

/** Zaxira qatori: mahsulot, uning birligi va qoldig'i. */
@Serializable
data class StockRow(
    /** Obyekt identifikatori; null bo'lishi mumkin. */
    val obyektId: Long?,
    /** Mahsulot nomi. */
    val nomi: String,
    val birligi: String,
    /** Qoldiq; noma'lum bo'lsa null. */
    val qoldiq: Double?,
    /** Oxirgi harakat; bo'lmasa null. */
    val oxirgi: String?,
    val turi: String?,
)
