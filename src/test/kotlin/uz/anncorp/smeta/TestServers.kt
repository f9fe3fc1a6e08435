/*
 * Shared fixtures for the HTTP tests: a lenient Json, temporary directories, a reversible byte
 * codec, a base class that wires a running StubServer to a real BffApiClient, and a bare loopback
 * server for raw-header checks. ServerTest starts its server and saves a credential when it is
 * constructed, so every test instance gets a fresh server and store, and @AfterTest stops the
 * server afterwards.
 */
package uz.anncorp.smeta

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl.Companion.toHttpUrl
import uz.anncorp.smeta.core.data.BffApiClient
import uz.anncorp.smeta.core.data.ByteCodec
import uz.anncorp.smeta.core.data.CredentialStore
import uz.anncorp.smeta.core.data.DeviceCredential
import uz.anncorp.smeta.core.data.SignalBus
import uz.anncorp.smeta.core.validation.ExpiringCache
import uz.anncorp.smeta.stub.StubServer

/** A reversible codec, as the app hands one in; a blob it did not write fails to decode. */
object XorCodec : ByteCodec {
    /**
     * Prefixes the marker byte 42 and XORs every byte with 0x5A. decode requires that marker, so a
     * blob written any other way throws from require.
     */
    override fun encode(bytes: ByteArray) = byteArrayOf(42) + bytes.map { (it.toInt() xor 0x5A).toByte() }
    override fun decode(bytes: ByteArray): ByteArray {
        require(bytes.firstOrNull() == 42.toByte()) { "not ours" }
        return bytes.drop(1).map { (it.toInt() xor 0x5A).toByte() }.toByteArray()
    }
}

/**
 * ignoreUnknownKeys lets the tests' types read server bodies that carry more fields than they
 * declare.
 */
val json = Json { ignoreUnknownKeys = true }

fun tempDir(): File = Files.createTempDirectory("smeta").toFile()

/** The stand-in server on a free loopback port and a real BffApiClient in front of it, as the app builds it. */
abstract class ServerTest {
    val server = StubServer().start()
    // The saved credential carries the first server user's token, so every api call is
    // authenticated as that user until a test overwrites it.
    val store = CredentialStore(File(tempDir(), "credential.bin"), XorCodec, json).apply {
        save(DeviceCredential("device-1", server.data.users.first().token, 1_893_456_000))
    }
    val signals = SignalBus()
    val signature = ExpiringCache { System.currentTimeMillis() }
    val api = BffApiClient(server.baseUrl.toHttpUrl(), store, signals, json, "9.1.0", signatureProvider = signature)

    @AfterTest
    fun stopServer() = server.stop()
}

/** A one-route loopback server for the tests that look at raw HTTP (headers, cookies). */
fun rawServer(handler: (HttpExchange) -> Unit): HttpServer =
    HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { ex -> ex.use(handler) }
        start()
    }

/**
 * Builds the URL from the port the server actually bound.
 */
fun HttpServer.url(path: String) = "http://127.0.0.1:${address.port}$path".toHttpUrl()
