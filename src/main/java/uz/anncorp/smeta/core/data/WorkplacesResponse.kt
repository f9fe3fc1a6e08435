/*
 * Private reply envelope; a missing ok reads as false and a missing ish_joylari as an empty list.
 */
package uz.anncorp.smeta.core.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
private data class WorkplacesResponse(
    @SerialName("ok") val ok: Boolean = false,
    @SerialName("ish_joylari") val workplaces: List<Workplace> = emptyList(),
)
