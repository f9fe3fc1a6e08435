/*
 * Immutable value type where tur is required and every other field may be null.
 */
package uz.anncorp.smeta.core.data

data class ApprovalDoc(
    val tur: String,
    val raqam: String?,
    val obyekt: String?,
    val sana: String?,
    val jami: Double?
)
