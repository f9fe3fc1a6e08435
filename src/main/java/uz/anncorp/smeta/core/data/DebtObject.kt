/*
 * Serializable id-and-name pair that DebtLine lists as a contract's objects.
 */
package uz.anncorp.smeta.core.data

import kotlinx.serialization.Serializable

@Serializable
data class DebtObject(val id: Long, val name: String)
