/*
 * One stock row: nomi and birligi are required, the other four fields may be null.
 */
package uz.anncorp.smeta.model

data class StockLine(
    val nomi: String,
    val birligi: String,
    val qoldiq: Double?,
    val kirim: Double?,
    val chiqim: Double?,
    val oxirgi: String?,
)
