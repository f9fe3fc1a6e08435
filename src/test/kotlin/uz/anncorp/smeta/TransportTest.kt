/*
 * Exercises the network layer against the test server: requests with ETags, the AuthInterceptor's
 * headers and 401 signal, file fetches with a size cap, multipart uploads that are idempotent per
 * operation id and checked against a checksum, the session check, and per-company permission
 * caching. Most tests go through the shared api from ServerTest. The interceptor test builds its
 * own OkHttpClient against a raw server so it can read the exact request headers. Several tests
 * stop the server midway to show how the same call then reports being offline.
 */
package uz.anncorp.smeta

import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import uz.anncorp.smeta.core.data.AuthInterceptor
import uz.anncorp.smeta.core.data.PermissionCache
import uz.anncorp.smeta.core.data.SessionFetcher
import uz.anncorp.smeta.core.data.SessionState
import uz.anncorp.smeta.core.data.buildUploadRequest
import uz.anncorp.smeta.core.data.fetchCompanyPermissions
import uz.anncorp.smeta.core.data.sha256Hex
import uz.anncorp.smeta.disk.openPath

class TransportTest : ServerTest() {
    @Test
    fun `request goes through the BFF with the token, and a known ETag answers 304`() = runBlocking {
        // The first call sends no ETag, so the server answers in full and returns one; sending
        // that ETag back yields 304.
        val first = api.request("/api/sessiya")
        assertEquals(200, first.status)
        assertEquals("pto@smeta.test", first.body!!.jsonObject["email"]!!.jsonPrimitive.content)
        val etag = assertNotNull(first.etag)
        assertEquals(304, api.request("/api/sessiya", etag = etag).status)
    }

    @Test
    fun `the interceptor sends Origin, version and Bearer, and only a 401 with a token signals`() {
        val seen = mutableListOf<String?>()
        // Records the three headers of each request, null where absent, and always answers 401
        // with no body.
        val raw = rawServer { ex ->
            seen += listOf("Origin", "X-Smeta-Desktop-Version", "Authorization").map { ex.requestHeaders.getFirst(it) }
            ex.sendResponseHeaders(401, -1)
        }
        // The interceptor reads token through the lambda on every request, so changing it between
        // the calls switches its behaviour.
        var token: String? = "abc"
        var signalled = 0
        val client = OkHttpClient.Builder().addInterceptor(AuthInterceptor({ token }, "9.1.0") { signalled++ }).build()
        try {
            client.newCall(Request.Builder().url(raw.url("/x")).build()).execute().close()
            // With no token the request carries no Authorization header, and its 401 does not
            // count, so signalled stays at 1.
            token = null
            client.newCall(Request.Builder().url(raw.url("/x")).build()).execute().close()
        } finally {
            raw.stop(0)
        }
        assertEquals(listOf("app://client-android.example", "9.1.0", "Bearer abc", "app://client-android.example", "9.1.0", null), seen)
        assertEquals(1, signalled)
    }

    @Test
    fun `a 401 clears the credential and emits the signal`() = runBlocking {
        // A token the server does not know makes the next call return 401.
        store.save(store.load()!!.copy(token = "revoked"))
        // UNDISPATCHED makes the coroutine start collecting events before the request runs, so the
        // signal cannot be emitted before anyone listens. The timeout fails the test instead of
        // letting it hang.
        val signal = async(start = CoroutineStart.UNDISPATCHED) { withTimeout(5_000) { signals.events.first() } }
        assertEquals(401, api.request("/api/sessiya").status)
        signal.await()
        assertNull(store.token())
    }

    @Test
    fun `fetch returns bytes, MIME and file name, caps the size and reads the error envelope`() = runBlocking {
        val file = api.fetch(openPath(311, version = 1), 1_000)
        assertEquals(200, file.status)
        assertContentEquals("F2-001 v1".toByteArray(), file.bytes)
        assertEquals("application/pdf", file.mime)
        assertEquals("F2-001.pdf", file.filename)

        // A cap of 4 bytes is below the 9-byte file, so fetch reports 413 with code TOO_LARGE.
        val capped = api.fetch(openPath(311, version = 1), 4)
        assertEquals(413, capped.status)
        assertEquals("TOO_LARGE", capped.code)

        // A missing file gives 404 and no bytes, with its code read from the error body.
        val missing = api.fetch(openPath(999), 1_000)
        assertEquals(404, missing.status)
        assertEquals("FAYL_TOPILMADI", missing.code)
        assertNull(missing.bytes)
    }

    @Test
    fun `submitForm uploads a multipart form once per operation id`() = runBlocking {
        val bytes = "foto".toByteArray()
        // Both calls use operation id op-1, so the second returns the same body and the server
        // holds a single document. That document's MIME follows the .jpg name.
        val first = api.submitForm(1, 11, buildUploadRequest(1, 11, "hujjat", "op-1", "a.jpg", bytes))
        val again = api.submitForm(1, 11, buildUploadRequest(1, 11, "hujjat", "op-1", "a.jpg", bytes))
        assertEquals(200, first.status)
        assertEquals(first.body, again.body)
        assertEquals("image/jpeg", server.data.documents.single().mime)
    }

    @Test
    fun `the upload is refused when size or checksum do not match the file`() = runBlocking {
        // The form is built by hand so the sha256 field can describe other bytes than the file.
        // Size is right at 4, so the checksum alone causes the 422 and nothing is stored.
        val form = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("kompaniya_id", "1").addFormDataPart("obyekt_id", "11")
            .addFormDataPart("turi", "hujjat").addFormDataPart("operation_id", "op-2")
            .addFormDataPart("sha256", sha256Hex("other".toByteArray())).addFormDataPart("size", "4")
            .addFormDataPart("fayl", "a.txt", "data".toByteArray().toRequestBody("text/plain".toMediaType()))
            .build()
        val result = api.submitForm(1, 11, form)
        assertEquals(422, result.status)
        assertEquals("CHECKSUM_MISMATCH", result.code)
        assertTrue(server.data.documents.isEmpty())
    }

    @Test
    fun `the session check reads the user and tells offline apart`() = runBlocking {
        val state = SessionFetcher(api, json).fetchSessionState()
        assertEquals(7, (state as SessionState.Valid).info.userId)
        // Once the server stops, the session check returns Offline rather than an error state, and
        // a raw fetch reports status 0.
        server.stop()
        assertEquals(SessionState.Offline, SessionFetcher(api, json).fetchSessionState())
        assertEquals(0, api.fetch(openPath(311), 1_000).status)
    }

    @Test
    fun `f2 read permission is checked per company and cached`() = runBlocking {
        val permissions = PermissionCache(api)
        // Company 1 passes the check. Company 2 fails it although its permission set holds
        // disk.read, so the permission checked is a different one.
        assertTrue(permissions.hasPermission(1))
        assertFalse(permissions.hasPermission(2))
        assertEquals(setOf("disk.read"), fetchCompanyPermissions(api, 2))
        // With the server stopped, the answer for company 2 stays false.
        server.stop()
        assertFalse(permissions.hasPermission(2))
    }
}
