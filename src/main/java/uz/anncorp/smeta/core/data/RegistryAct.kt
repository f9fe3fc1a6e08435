package uz.anncorp.smeta.core.data

import kotlinx.serialization.Serializable

/**
 * Сводка акта для реестра.
 *
 * Count fields are nullable, so an unknown count stays distinct from zero.
 */
@Serializable
data class RegistryAct(
    val id: Long,
    val objectId: Long,
    val objectName: String?,
    val number: String?,
    val month: String?,
    val status: String?,
    val rows: Int?,
    val unpriced: Int?,
    val negativeRows: Int?,
    val hasDiff: Boolean
)
