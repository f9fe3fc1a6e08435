// Stand-in for the app's server, not the real one: the BFF proxy (`/api/mobil/bff`) and the
// upload endpoint (`/api/mobil/yukla`) in front of the endpoints in StubApi.kt. It listens on
// 127.0.0.1 only; the data lives in memory (StubData.kt). Tests start it in-process; README
// tells how to start it on its own.
package uz.anncorp.smeta.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.security.MessageDigest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull
import okhttp3.MultipartReader
import okio.buffer
import okio.source

/** What an inner request answers: JSON with a status, or a file's bytes. */
sealed interface Reply
data class JsonReply(val status: Int, val body: JsonElement, val etag: String? = null) : Reply
class BytesReply(val mime: String, val fileName: String, val bytes: ByteArray) : Reply

class StubServer(port: Int = 0, val data: StubData = StubData()) {
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val api = StubApi(data)

    val port: Int get() = http.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port"

    fun start(): StubServer {
        http.createContext("/") { ex -> ex.use { handle(it) } }
        http.start()
        return this
    }

    fun stop() = http.stop(0)

    private fun handle(ex: HttpExchange) {
        val reply = try {
            synchronized(data) { route(ex) }
        } catch (e: Exception) {
            error(400, "BAD_REQUEST")
        }
        send(ex, reply)
    }

    private fun route(ex: HttpExchange): Reply {
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val user = data.users.firstOrNull { it.token == token } ?: return error(401, "UNAUTHORIZED")
        if (ex.requestMethod != "POST") return error(405, "METHOD")
        return when (ex.requestURI.path) {
            "/api/mobil/bff" -> bff(user, Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()) as JsonObject)
            "/api/mobil/yukla" -> upload(user, ex)
            else -> error(404, "NOT_FOUND")
        }
    }

    /** Runs the inner request; a GET's JSON gets an ETag, and the same ETag back answers 304. */
    private fun bff(user: User, env: JsonObject): Reply {
        val uri = URI(env.str("path") ?: return error(400, "PATH"))
        val method = env.str("method") ?: "GET"
        val body = env["body"] as? JsonObject ?: JsonObject(emptyMap())
        val call = Call(user, method, uri.path, query(uri.rawQuery), body, env.str("tasdiq")?.takeIf { it.isNotBlank() })
        val reply = api.handle(call)
        if (method != "GET" || reply !is JsonReply || reply.status != 200) return reply
        val tag = "\"" + md5(reply.body.toString()) + "\""
        return if (env.str("etag") == tag) JsonReply(304, JsonNull, tag) else reply.copy(etag = tag)
    }

    /** Multipart upload: size and sha256 must match the file; 12 MiB at most; one document per operation_id. */
    private fun upload(user: User, ex: HttpExchange): Reply {
        val boundary = ex.requestHeaders.getFirst("Content-Type")?.substringAfter("boundary=", "")
            ?.takeIf { it.isNotEmpty() } ?: return error(400, "BOUNDARY")
        val fields = HashMap<String, ByteArray>()
        var fileName = "fayl"
        var mime = "application/octet-stream"
        MultipartReader(ex.requestBody.source().buffer(), boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val disposition = part.headers["Content-Disposition"].orEmpty()
                val name = Regex("""\bname="([^"]*)"""").find(disposition)?.groupValues?.get(1) ?: continue
                Regex("""filename="([^"]*)"""").find(disposition)?.let { fileName = it.groupValues[1] }
                part.headers["Content-Type"]?.let { if (name == "fayl") mime = it }
                fields[name] = part.body.readByteArray()
            }
        }
        fun text(key: String) = fields[key]?.decodeToString()
        val companyId = text("kompaniya_id")?.toLongOrNull() ?: return error(400, "KOMPANIYA")
        val objectId = text("obyekt_id")?.toLongOrNull() ?: return error(400, "OBYEKT")
        val operationId = text("operation_id") ?: return error(400, "OPERATION_ID")
        val bytes = fields["fayl"] ?: return error(400, "FAYL")
        if (data.companyOf(user, companyId) == null) return error(403, "PERMISSION_DENIED")
        if (bytes.size > 12 * 1024 * 1024) return error(413, "FILE_TOO_LARGE")
        if (text("size")?.toIntOrNull() != bytes.size || text("sha256") != sha256(bytes)) return error(422, "CHECKSUM_MISMATCH")
        val doc = data.documents.firstOrNull { it.operationId == operationId }
            ?: Document(data.nextId(), companyId, objectId, text("turi").orEmpty(), fileName, mime, bytes, operationId)
                .also { data.documents += it }
        return ok("document_id" to doc.id)
    }

    private fun send(ex: HttpExchange, reply: Reply) {
        when (reply) {
            is JsonReply -> {
                reply.etag?.let { ex.responseHeaders.add("ETag", it) }
                if (reply.status == 304) return ex.sendResponseHeaders(304, -1)
                val bytes = reply.body.toString().toByteArray()
                ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
                ex.sendResponseHeaders(reply.status, bytes.size.toLong())
                ex.responseBody.write(bytes)
            }
            is BytesReply -> {
                ex.responseHeaders.add("Content-Type", reply.mime)
                ex.responseHeaders.add("Content-Disposition", "attachment; filename=\"${reply.fileName}\"")
                ex.sendResponseHeaders(200, reply.bytes.size.toLong())
                ex.responseBody.write(reply.bytes)
            }
        }
    }
}

/** One inner request as the endpoints see it. */
class Call(
    val user: User,
    val method: String,
    val path: String,
    val query: Map<String, String>,
    val body: JsonObject,
    val tasdiq: String?,
)

fun query(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
    URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
}

/** A JSON value from plain Kotlin values: maps, lists, numbers, strings, booleans, null. */
fun json(value: Any?): JsonElement = when (value) {
    null -> JsonNull
    is JsonElement -> value
    is Number -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    is String -> JsonPrimitive(value)
    is Map<*, *> -> JsonObject(value.entries.associate { it.key.toString() to json(it.value) })
    is Iterable<*> -> JsonArray(value.map { json(it) })
    else -> JsonPrimitive(value.toString())
}

fun ok(vararg fields: Pair<String, Any?>) = JsonReply(200, json(mapOf<String, Any?>("ok" to true) + fields))
fun error(status: Int, code: String, vararg fields: Pair<String, Any?>) =
    JsonReply(status, json(mapOf<String, Any?>("ok" to false, "code" to code) + fields))

fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull
fun JsonObject.long(key: String): Long? = (this[key] as? JsonPrimitive)?.let { it.longOrNull ?: it.contentOrNull?.toDoubleOrNull()?.toLong() }

fun md5(text: String): String = hex(MessageDigest.getInstance("MD5").digest(text.toByteArray()))
fun sha256(bytes: ByteArray): String = hex(MessageDigest.getInstance("SHA-256").digest(bytes))
private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }

/** Starts the stand-in on its own: port from `-Dstub.port` (default 8089, 0 = a free one). */
fun main() {
    val server = StubServer(System.getProperty("stub.port", "8089").toInt()).start()
    println("Stand-in server on ${server.baseUrl}; device token: ${server.data.users.first().token}")
}
