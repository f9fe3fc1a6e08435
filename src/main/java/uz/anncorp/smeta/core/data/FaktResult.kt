package uz.anncorp.smeta.core.data

/**
 * over and unpricedCount are never null: parsing substitutes an empty list and zero.
 */
data class FaktResult(
    val ok: Boolean,
    val error: String?,
    val raqam: String?,
    val jami: Double?,
    val lineCount: Int?,
    val over: List<OverWarning>,
    val unpricedCount: Int,
    /** Note about unpriced lines, as sent in the response. */
    val unpricedNote: String?,
    val replay: Boolean,
)
