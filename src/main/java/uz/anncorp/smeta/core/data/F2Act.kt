/*
 * Holds one serializable act record with row counts and a raw status code, which is exposed as a
 * typed status.
 */
package uz.anncorp.smeta.core.data

import kotlinx.serialization.Serializable

@Serializable
data class F2Act(
    val id: Long,
    val obyektId: Long,
    val raqam: String?,
    val oy: String?,
    val status: String?,
    val rows: Int?,
    val unpriced: Int?,
    val negativeRows: Int?,
    val hasDiff: Boolean,
    val version: Int? = null,
) {
    /**
     * Recomputed from status on each read and has no backing field, so it is never serialized.
     */
    val parsedStatus: ActStatus get() = ActStatus.fromCode(status)
}
