/*
 * Three serializable Double totals; none has a default, so each must be present.
 */
package uz.anncorp.smeta.core.data

import kotlinx.serialization.Serializable

@Serializable
data class SumPack(
    val qqsBilan: Double,
    val ustamali: Double,
    val ustamasiz: Double,
)
