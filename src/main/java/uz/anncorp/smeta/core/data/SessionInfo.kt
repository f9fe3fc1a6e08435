/*
 * Serializable session data; every field has a default, so missing keys still decode, and userId
 * reads the foydalanuvchi_id key.
 */
package uz.anncorp.smeta.core.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SessionInfo(
    val ok: Boolean = false,
    val rol: String = "",
    val email: String = "",
    @SerialName("foydalanuvchi_id") val userId: Long = 0,
    val tugaydi: Long = 0,
)
