package uz.anncorp.smeta.stock

import kotlinx.serialization.Serializable

/** Ombor. */
@Serializable
data class Warehouse(
    val id: Long,
    val nomi: String,
    val manzil: String?,
)
