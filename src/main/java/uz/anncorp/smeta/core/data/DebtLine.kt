/*
 * Serializable record of one contract's sums, payments and debt plus its linked objects; only
 * contractId and objects are non-null.
 */
package uz.anncorp.smeta.core.data

import kotlinx.serialization.Serializable

@Serializable
data class DebtLine(
    val contractId: Long,
    val number: String?,
    val name: String?,
    val counterparty: String?,
    val contractSum: Double?,
    val f3Sale: Double?,
    val paid: Double?,
    val debt: Double?,
    val lastPayment: String?,
    val objects: List<DebtObject>,
)
