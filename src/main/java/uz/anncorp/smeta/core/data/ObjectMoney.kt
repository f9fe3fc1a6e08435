package uz.anncorp.smeta.core.data

import kotlinx.serialization.Serializable

/**
 * Obyekt bo'yicha pul ko'rsatkichlari; barcha maydonlar ixtiyoriy (kelmasa null).
 */
@Serializable
data class ObjectMoney(
    val smeta: SumPack? = null,
    val fakt: SumPack? = null,
    val f2: SumPack? = null,
    val f2DraftCount: Int? = null,
    val factPct: Double? = null,
    val f2Pct: Double? = null,
    val f3Pct: Double? = null,
    val contractQqs: Double? = null,
    val paid: Double? = null,
    val debt: Double? = null,
) {
    /** Hech bo'lmasa bitta summa paketi (smeta, fakt yoki f2) bor. */
    val hasSumPack: Boolean get() = smeta != null || fakt != null || f2 != null
}
