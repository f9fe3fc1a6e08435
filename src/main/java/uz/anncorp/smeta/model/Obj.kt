package uz.anncorp.smeta.model

/**
 * Loyiha / ob'ekt.
 */
data class Obj(
    val id: Long,
    val nom: String,
    val tur: String?,         // ob'ekt turi
    val rows: Int?,           // satrlar soni
    val unpriced: Int?,       // narxi kiritilmagan satrlar soni
    val total: Double?,       // jami summa
)
