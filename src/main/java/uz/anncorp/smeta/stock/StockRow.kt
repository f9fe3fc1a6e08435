package uz.anncorp.smeta.stock

import kotlinx.serialization.Serializable

/** Zaxira qatori: mahsulot, uning birligi va qoldig'i. */
@Serializable
data class StockRow(
    /** Obyekt identifikatori; null bo'lishi mumkin. */
    val objectId: Long?,
    /** Mahsulot nomi. */
    val name: String,
    val unit: String,
    /** Qoldiq; noma'lum bo'lsa null. */
    val quantity: Double?,
    /** Oxirgi harakat; bo'lmasa null. */
    val lastMovedAt: String?,
    val turi: String?,
)
