package uz.anncorp.smeta.model

/** Bitta hujjat qatori. */
data class DocRow(
    val id: Long,
    val name: String,
    val type: String,
    val mime: String,
    val size: Long,
    val updated: String,
    val ready: Boolean,
)
