/*
 * Immutable step of an ApprovalDetail, which treats a step as active when holat is "navbat" and
 * men is true.
 */
package uz.anncorp.smeta.core.data

data class ApprovalStep(
    val tartib: Int,
    val rol: String,
    val holat: String,
    val muddat: String?,
    val izoh: String?,
    val men: Boolean
)
