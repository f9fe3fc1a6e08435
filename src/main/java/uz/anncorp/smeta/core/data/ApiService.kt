package uz.anncorp.smeta.core.data

import kotlinx.serialization.json.JsonElement

/** Tarmoq sathi — real platforma adapteri yoki test fake'i. */
interface ApiService {
    /**
     * So'rov: `path` — to'liq yo'l ("/api/hujjat-aylanish"), `method` —
     * standart "GET", `body` — ixtiyoriy JSON tana.
     */
    suspend fun request(
        path: String,
        method: String = "GET",
        body: JsonElement? = null,
        etag: String? = null
    ): ApiResult

    /** To'liq ApiResponse; standart amalga oshirish 404 qaytaradi. */
    suspend fun fetch(path: String, maxBytes: Long): ApiResponse =
        ApiResponse(404, null)

    /** JSON tana bilan so'rov — to'liq ApiResponse; standart amalga oshirish 404 qaytaradi. */
    suspend fun send(path: String, body: JsonElement?,
                     maxBytes: Long): ApiResponse =
        ApiResponse(404, null)

    /** Obyekt bo'yicha forma (fayl) yuborish. */
    suspend fun submitForm(
        companyId: Long, objectId: Long,
        body: okhttp3.RequestBody,
    ): ApiResult

}
