// The library's example: does the app's part (a codec for the credential file, the saved device
// credential, BffApiClient with SignalBus and Json) and calls a few jobs against the stand-in
// server. Base URL from -Dstub.url, device token from -Dstub.token (the seeded one by default).
package uz.anncorp.smeta.example

import java.io.File
import java.util.Base64
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl.Companion.toHttpUrl
import uz.anncorp.smeta.core.data.ActStatus
import uz.anncorp.smeta.core.data.ActSubmitter
import uz.anncorp.smeta.core.data.BffApiClient
import uz.anncorp.smeta.core.data.ByteCodec
import uz.anncorp.smeta.core.data.CredentialStore
import uz.anncorp.smeta.core.data.DeviceCredential
import uz.anncorp.smeta.core.data.DocumentRepository
import uz.anncorp.smeta.core.data.F2Act
import uz.anncorp.smeta.core.data.NotificationRepository
import uz.anncorp.smeta.core.data.SessionFetcher
import uz.anncorp.smeta.core.data.SignalBus
import uz.anncorp.smeta.disk.DiskRepository
import uz.anncorp.smeta.disk.DiskScope

/** The app's codec for the credential file (the real app encrypts; Base64 keeps the example short). */
object Base64Codec : ByteCodec {
    /**
     * The output is Base64 text as ASCII bytes, so the credential file holds readable characters
     * rather than raw bytes.
     */
    override fun encode(bytes: ByteArray): ByteArray = Base64.getEncoder().encode(bytes)
    /**
     * java.util.Base64 throws IllegalArgumentException on input that is not valid Base64, so a
     * file not written by encode fails here.
     */
    override fun decode(bytes: ByteArray): ByteArray = Base64.getDecoder().decode(bytes)
}

/**
 * runBlocking keeps main alive until every suspend call below has returned; the calls run one
 * after another, in the printed order.
 */
fun main() = runBlocking {
    // One Json instance with ignoreUnknownKeys is shared by the store, the client and the session
    // fetcher, so extra fields in replies do not fail decoding.
    val json = Json { ignoreUnknownKeys = true }
    val store = CredentialStore(File.createTempFile("credential", ".bin"), Base64Codec, json)
    // The credential is written before the client is built and before any request.
    store.save(DeviceCredential("example-device", System.getProperty("stub.token", "stub-device-token-7"), 1_893_456_000))
    // toHttpUrl throws IllegalArgumentException when stub.url is not an http or https URL.
    val api = BffApiClient(System.getProperty("stub.url", "http://127.0.0.1:8089").toHttpUrl(), store, SignalBus(), json, "example")

    println("Session: ${SessionFetcher(api, json).fetchSessionState()}")
    println("Notifications: ${NotificationRepository(api).fetchNotifications(limit = 10)}")
    println("Incoming chains: ${DocumentRepository(api).loadIncoming(companyId = 1)}")
    println("Disk (company 1): ${DiskRepository(api).loadListing(DiskScope.COMPANY, companyId = 1)}")
    val act = F2Act(101, 11, "F2-001", "2026-11", "draft", 3, 1, 0, false, version = 1)
    // A new random UUID string is made on every run.
    println("Act 101 -> submitted: ${ActSubmitter(api).submitAct(1, act, ActStatus.SUBMITTED, UUID.randomUUID().toString(), null)}")
}
