/*
 * Routes the app's backend calls through one proxy endpoint by posting a JSON envelope (target
 * path, method, optional body, ETag and fresh signature) to /api/mobil/bff. request goes through
 * requestBff, executeJson and execute, which parses the reply into an ApiResult, and retries once
 * after a successful step-up check. fetch and send go through sendRequest, which streams the reply
 * into raw bytes under a size cap and returns an ApiResponse. submitForm posts a caller-built body
 * straight to the upload endpoint on a client with longer timeouts. Both clients carry an
 * AuthInterceptor that is given clearSession as its unauthorized callback, and I/O failures come
 * back as status 0 instead of being thrown.
 */
package uz.anncorp.smeta.core.data

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okio.Buffer
import okio.BufferedSource
import uz.anncorp.smeta.core.validation.ExpiringCache
import uz.anncorp.smeta.core.validation.ItemChecker

class BffApiClient(
    private val baseUrl: HttpUrl,
    private val sessionStore: CredentialStore,
    private val signalBus: SignalBus,
    private val json: Json,
    versionName: String,
    client: OkHttpClient = OkHttpClient(),
    private val signatureProvider: ExpiringCache? = null,
) : ApiService {
    /**
     * Volatile so that a handler assigned on one thread is seen by requests running on IO threads;
     * while it is null, step-up replies are returned unchanged.
     */
    @Volatile
    var stepUpHandler: ItemChecker? = null

    // Hamma chaqiriqlarda umumiy http mijozi: interseptor joriy tokenni oladi va
    // kerak bo‘lganda sessiyani tozalaydi.
    val httpClient: OkHttpClient = client.newBuilder()
        .addInterceptor(
            AuthInterceptor(
                tokenProvider = { readToken() },
                versionName = versionName,
                onUnauthorized = { clearSession() },
            )
        )
        .build()

    // Yuklash uchun kengaytirilgan vaqt chegaralari bilan mijoz.
    private val uploadClient = httpClient.newBuilder()
        .connectTimeout(60, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(150, TimeUnit.SECONDS)
        .build()

    /**
     * Passed to the interceptor as a lambda, so the store is read each time the interceptor calls
     * it rather than once at construction.
     */
    private fun readToken(): String? = sessionStore.token()

    /**
     * The store is cleared before the signal is emitted, so anything reacting to the signal
     * already sees the session as empty.
     */
    private fun clearSession() {
        sessionStore.clear()
        signalBus.emitSignal()
    }

    // BFF proksi orqali so‘rov: POST /api/mobil/bff { path, method, body, etag, tasdiq }.
    // 403 + STEP_UP_KERAK kelsa, qo‘shimcha tasdiqlash so‘raladi va u o‘tsa so‘rov qayta yuboriladi.
    override suspend fun request(path: String, method: String, body: JsonElement?, etag: String?): ApiResult {
        val res = requestBff(path, method, body, etag)
        // Only this exact status and code pair triggers step-up; any other 403 goes back to the
        // caller as it is.
        if (res.status == 403 && res.code == "STEP_UP_KERAK") {
            val handler = stepUpHandler ?: return res
            // The allowed methods come from the "usullar" array of the error body; a missing array
            // or a non-object body gives an empty list, and non-primitive entries are dropped.
            val usullar = (res.body as? JsonObject)?.get("usullar") as? JsonArray
            val methods = usullar?.mapNotNull { (it as? JsonPrimitive)?.content } ?: emptyList()
            // At most one retry: the second result is returned even if it is another step-up 403.
            // The retry builds a new envelope, so a signature that became fresh during the check
            // is included.
            return if (handler.check(methods)) requestBff(path, method, body, etag) else res
        }
        return res
    }

    private suspend fun requestBff(path: String, method: String, body: JsonElement?, etag: String?): ApiResult {
        val payload = buildJsonObject {
            put("path", path)
            put("method", method)
            // Both Kotlin null and JsonNull leave the "body" key out, so the proxy cannot tell
            // them apart.
            if (body != null && body !is JsonNull) put("body", body)
            if (etag != null) put("etag", etag)
            // The signature is added only when getIfFresh returns a value.
            signatureProvider?.getIfFresh()?.let { put("tasdiq", it) }
        }
        return executeJson("/api/mobil/bff", payload)
    }

    // Fayl kabi javoblarni BFF orqali xom bayt ko‘rinishida o‘qish; hajm maxBytes dan oshsa
    // 413 + TOO_LARGE qaytariladi.

    override suspend fun fetch(path: String, maxBytes: Long): ApiResponse =
        sendRequest(path, method = "GET", body = null, maxBytes)

    override suspend fun send(path: String, body: JsonElement?, maxBytes: Long): ApiResponse =
        sendRequest(path, method = "POST", body = body, maxBytes)

    private suspend fun sendRequest(path: String, method: String, body: JsonElement?, maxBytes: Long): ApiResponse {
        val payload = buildJsonObject {
            put("path", path)
            put("method", method)
            // Unlike requestBff, a JsonNull body is sent here as an explicit "body": null.
            if (body != null) put("body", body)
            signatureProvider?.getIfFresh()?.let { put("tasdiq", it) }
        }
        // A path starting with "/" replaces the whole path of baseUrl, so any path prefix in
        // baseUrl is dropped.
        val request = Request.Builder()
            .url(baseUrl.resolve("/api/mobil/bff")!!)
            .post(payload.toRequestBody())
            .build()
        return withContext(Dispatchers.IO) {
            try {
                httpClient.newCall(request).execute().use { result ->
                    val responseBody = result.body
                        ?: return@use ApiResponse(result.code, null, null, null, null)
                    val type = result.header("Content-Type").orEmpty()
                    // OkHttp gives -1 when the length is unknown; -1 never exceeds maxBytes here,
                    // so such replies reach the streaming loop and are capped there.
                    val length = responseBody.contentLength()
                    if (length > maxBytes) {
                        return@use ApiResponse(413, null, null, null, code = "TOO_LARGE")
                    }
                    // Muvaffaqiyatli javob JSON bo‘lmasa yoki hajmi noma’lum yoki 64 KB dan katta bo‘lsa,
                    // xom bayt oqimi sifatida o‘qiladi; aks holda JSON xato konverti deb qaraladi.
                    val rawStream = result.isSuccessful &&
                        (!type.startsWith("application/json") || length !in 0..65536)
                    // Failed replies always take the JSON branch. For a successful reply, a
                    // 1000-byte JSON body is parsed, while JSON of unknown length (-1) or over
                    // 65536 bytes, or any non-JSON type, is streamed.
                    if (rawStream) {
                        // O‘qilgan baytlar maxBytes dan oshsa, o‘qish to‘xtatiladi.
                        val content = ByteArrayOutputStream()
                        val source: BufferedSource = responseBody.source()
                        val buffer = Buffer()
                        var written = 0L
                        while (true) {
                            // Reads at most 8192 bytes per call; a negative count means the end of
                            // the stream.
                            val count = source.read(buffer, 8192)
                            if (count < 0) break
                            written += count
                            // Counted before copying, so with maxBytes 10000 two full reads give
                            // 16384 and return 413, discarding the bytes already read.
                            if (written > maxBytes) {
                                return@use ApiResponse(413, null, null, null, code = "TOO_LARGE")
                            }
                            content.write(buffer.readByteArray())
                        }
                        // A Content-Type such as "application/pdf; name=a" becomes
                        // "application/pdf" for mime.
                        ApiResponse(
                            status = result.code,
                            bytes = content.toByteArray(),
                            mime = type.substringBefore(';').trim(),
                            filename = extractFileName(result.header("Content-Disposition")),
                            code = null,
                        )
                    } else {
                        // JSON xato konvertidan kod ajratib olinadi; muvaffaqiyatli holat 502 deb qaytariladi.
                        val element = runCatching { json.parseToJsonElement(responseBody.string()) }.getOrNull()
                        val code = (element as? JsonObject)?.get("code")?.let { (it as? JsonPrimitive)?.content }
                        // A successful reply reaching this branch is reported as 502, because a
                        // JSON body was not the raw content expected; error statuses pass through
                        // with the envelope's code.
                        ApiResponse(
                            status = if (result.isSuccessful) 502 else result.code,
                            bytes = null,
                            mime = null,
                            filename = null,
                            code = code,
                        )
                    }
                }
            } catch (e: IOException) {
                // Status 0 lines up with ApiResult.isNetworkError for callers that handle both
                // types.
                ApiResponse(0, null, null, null, null) // tarmoq
            }
        }
    }

    private suspend fun executeJson(path: String, body: JsonObject): ApiResult {
        val url = baseUrl.resolve(path)!!
        val request = Request.Builder().url(url).post(body.toRequestBody()).build()
        return execute(request, httpClient)
    }

    override suspend fun submitForm(companyId: Long, objectId: Long, body: RequestBody): ApiResult {
        val url = baseUrl.resolve("/api/mobil/yukla")!!.newBuilder()
            .addQueryParameter("kompaniya_id", companyId.toString())
            .addQueryParameter("obyekt_id", objectId.toString())
            .build()
        val request = Request.Builder().url(url).post(body).build()
        // uploadClient is derived from httpClient, so uploads keep the auth interceptor but use
        // the 60/60/150-second timeouts.
        return execute(request, uploadClient)
    }

    private suspend fun execute(request: Request, client: OkHttpClient): ApiResult {
        // Bloklovchi tarmoq chaqiruvi IO dispatcherida bajariladi.
        return withContext(Dispatchers.IO) {
            try {
                client.newCall(request).execute().use { resp ->
                    val text = resp.body?.string() ?: ""
                    val element = runCatching { json.parseToJsonElement(text) }.getOrNull()
                    val code = (element as? JsonObject)?.get("code")?.let { (it as? JsonPrimitive)?.content }
                    // ETag is copied from the response header so the caller can send it back on a
                    // later request.
                    ApiResult(status = resp.code, body = element, code = code, etag = resp.header("ETag"))
                }
            } catch (e: IOException) {
                ApiResult(status = 0, body = null) // tarmoq xatosi
            }
        }
    }

    /**
     * Serialized as compact JSON text with a UTF-8 JSON media type; used for both proxy envelopes.
     */
    private fun JsonObject.toRequestBody() =
        this.toString().toRequestBody("application/json; charset=utf-8".toMediaType())

}
