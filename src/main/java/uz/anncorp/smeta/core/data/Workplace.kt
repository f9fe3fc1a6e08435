/*
 * Serializable workplace entry; only kompaniya_id is required, while missing text fields default
 * to empty and counts to zero.
 */
package uz.anncorp.smeta.core.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Workplace(
    @SerialName("kompaniya_id") val companyId: Long,
    @SerialName("nom") val nom: String = "",
    @SerialName("turi") val turi: String = "",
    @SerialName("rol") val rol: String = "",
    @SerialName("obyektlar") val obyektlar: Int = 0,
    @SerialName("azolar") val azolar: Int = 0,
)
