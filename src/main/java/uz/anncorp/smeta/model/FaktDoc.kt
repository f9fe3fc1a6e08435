package uz.anncorp.smeta.model

/** Fakt hujjati qatori. */
data class FaktDoc(
    val id: Long,
    val raqam: String?,
    val oy: String?,
    val status: String?,
    val jami: Double?,
)
