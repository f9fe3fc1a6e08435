/*
 * Immutable value type: id, tur, sarlavha, raund and kechikkan are required, and the other fields
 * may be null.
 */
package uz.anncorp.smeta.core.data

data class ApprovalItem(
    val id: Long,
    val tur: String,
    val sarlavha: String,
    val raund: Int,
    val yaratildi: String?,
    val muddat: String?,
    val rol: String?,
    val egasi: String?,
    val kechikkan: Boolean
)
