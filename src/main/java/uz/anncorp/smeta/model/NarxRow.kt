/*
 * Holds one price row as plain immutable values, with no checks or derived fields.
 */
package uz.anncorp.smeta.model

/**
 * Data-class equality and copy cover every field, nullable prices included.
 */
data class NarxRow(
    val nom: String,
    val birlik: String?,
    val kat: String?,
    val obyektSoni: Int,
    val smetaMax: Double?,
    val smetaMin: Double?,
    val belgilangan: Double?,
    val natija: Double?,
    val manba: String?,
    val xavf: Boolean,
    val qatorSoni: Int,
)
