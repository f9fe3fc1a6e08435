/*
 * Serializable chat position: a required id plus an optional etag that defaults to null.
 */
package uz.anncorp.smeta.core.data

import kotlinx.serialization.Serializable

@Serializable
data class ChatCursor(val id: String, val etag: String? = null)
