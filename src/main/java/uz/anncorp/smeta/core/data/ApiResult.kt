package uz.anncorp.smeta.core.data

import kotlinx.serialization.json.JsonElement

/** API chaqiruvi natijasi: HTTP holati, JSON tanasi, xato kodi va ETag. */
data class ApiResult(
    val status: Int,
    val body: JsonElement?,
    val code: String? = null,
    val etag: String? = null,
) {
    val isSuccess: Boolean get() = status in 200..299
    /**
     * No HTTP reply has status 0; BffApiClient returns it on IOException.
     */
    val isNetworkError: Boolean get() = status == 0          // tarmoq/timeout
    val isUnauthorized: Boolean get() = status == 401
}
