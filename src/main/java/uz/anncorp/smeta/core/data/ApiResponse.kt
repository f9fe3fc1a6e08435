/*
 * Carries a response status and optional body bytes; isSuccess means the status lies within
 * 200..299.
 */
package uz.anncorp.smeta.core.data

class ApiResponse(
    val status: Int,
    val bytes: ByteArray?,
    val mime: String? = null,
    val filename: String? = null,
    /** server xato kodi */
    val code: String? = null,
) { val isSuccess get() = status in 200..299 }
