/*
 * Checks the pure request builders and JSON parsers, plus three small infrastructure pieces: the
 * encoded credential file, the in-memory cookie jar and the per-user timed file cache. Parser
 * tests feed hand-written JSON with valid rows mixed with rows lacking an id or with wrongly typed
 * fields, and check that only well-formed rows survive. A null result marks a reply whose ok flag
 * is false or whose expected list is missing, so callers can tell failure from an empty list.
 * Files live under tempDir(), and the raw HTTP server is stopped in a finally block.
 */
package uz.anncorp.smeta

import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.serialization.json.JsonElement
import okhttp3.OkHttpClient
import okhttp3.Request
import uz.anncorp.smeta.core.data.ClientWithCookieJar
import uz.anncorp.smeta.core.data.CredentialStore
import uz.anncorp.smeta.core.data.DebtLine
import uz.anncorp.smeta.core.data.DebtObject
import uz.anncorp.smeta.core.data.DeviceCredential
import uz.anncorp.smeta.core.data.F2Registry
import uz.anncorp.smeta.core.data.FaktLine
import uz.anncorp.smeta.core.data.InMemoryCookieJar
import uz.anncorp.smeta.core.data.SumPack
import uz.anncorp.smeta.core.data.TimedFileCache
import uz.anncorp.smeta.core.data.buildDebtSummaryRequest
import uz.anncorp.smeta.core.data.buildObjectTotalsRequest
import uz.anncorp.smeta.core.data.buildPanelRequest
import uz.anncorp.smeta.core.data.parseDebtLines
import uz.anncorp.smeta.core.data.parseObjectMoneys
import uz.anncorp.smeta.core.data.parseResult
import uz.anncorp.smeta.core.data.parseSumPack
import uz.anncorp.smeta.model.Obj
import uz.anncorp.smeta.model.buildDocumentPath
import uz.anncorp.smeta.model.buildDocumentsListPath
import uz.anncorp.smeta.model.formatSummaryLines
import uz.anncorp.smeta.model.parseDocuments
import uz.anncorp.smeta.core.data.buildRequest as buildFaktRequest
import uz.anncorp.smeta.model.parseItems as parseObjects

/**
 * Parses test JSON with the shared json instance used by the code under test.
 */
fun js(text: String): JsonElement = json.parseToJsonElement(text)

class CoreParsersTest {
    @Test
    fun `the credential is kept on disk through the codec, and a broken file is dropped`() {
        val file = File(tempDir(), "credential.bin")
        val credential = DeviceCredential("device-1", "token-1", 1_893_456_000)
        CredentialStore(file, XorCodec, json).save(credential)
        assertEquals(credential, CredentialStore(file, XorCodec, json).load())
        assertEquals("token-1", CredentialStore(file, XorCodec, json).token())

        // Bytes the codec cannot turn into a credential make load() return null and delete the
        // file.
        file.writeBytes("plain text".toByteArray())
        assertNull(CredentialStore(file, XorCodec, json).load())
        assertFalse(file.exists())
        // A file that decodes but lacks required fields is handled the same way: null and deleted.
        file.writeBytes(XorCodec.encode("{\"deviceId\":\"d\"}".toByteArray()))
        assertNull(CredentialStore(file, XorCodec, json).load())
        assertFalse(file.exists())
    }

    @Test
    fun `cookies are kept, replaced by name, sent back and cleared`() {
        // /login sets a session cookie named after the query, /old sets a cookie that has already
        // expired, and every path echoes the Cookie header back as the body.
        val raw = rawServer { ex ->
            when (ex.requestURI.path) {
                "/login" -> ex.responseHeaders.add("Set-Cookie", "sid=${ex.requestURI.query}; Path=/; Max-Age=600")
                "/old" -> ex.responseHeaders.add("Set-Cookie", "old=1; Path=/; Expires=Thu, 01 Jan 2015 00:00:00 GMT")
            }
            val body = ex.requestHeaders.getFirst("Cookie").orEmpty().toByteArray()
            // With HttpServer, length -1 means no body, which is needed when no cookie was sent.
            ex.sendResponseHeaders(200, if (body.isEmpty()) -1 else body.size.toLong())
            ex.responseBody.write(body)
        }
        val jar = InMemoryCookieJar()
        val holder = ClientWithCookieJar(OkHttpClient.Builder().cookieJar(jar).build(), jar)
        // Each call goes through the client built on the shared jar, so cookies persist between
        // calls.
        fun get(path: String) = holder.client.newCall(Request.Builder().url(raw.url(path)).build()).execute().use { it.body!!.string() }
        try {
            get("/login?a")
            get("/login?b")
            get("/old")
            // The second login replaced the first sid, and the expired cookie was never kept.
            assertEquals("sid=b", get("/echo"))
            // Clearing the jar through the holder empties what the client sends.
            holder.cookieJar.clear()
            assertEquals("", get("/echo"))
        } finally {
            raw.stop(0)
        }
    }

    @Test
    fun `timed cache keeps values per user for their lifetime`() {
        // Entries live for 1,000 time units past the time they were stored.
        val cache = TimedFileCache(tempDir(), XorCodec, ttlMillis = 1_000)
        cache.selectUser(1)
        cache.store("smeta:11", "line 1\nline 2", now = 5_000)
        // Load returns the store time with the value; 6,000 − 5,000 = 1,000 is still within the
        // lifetime.
        assertEquals(5_000L to "line 1\nline 2", cache.load("smeta:11", now = 6_000))
        cache.selectUser(2)
        // Each user has separate entries, so user 2 sees nothing under the same key.
        assertNull(cache.load("smeta:11", now = 5_000))
        cache.selectUser(1)
        // At 6,001 the entry is 1,001 old and has expired.
        assertNull(cache.load("smeta:11", now = 6_001))
        // The expired entry is gone even for an earlier time, so an expired load drops it.
        assertNull(cache.load("smeta:11", now = 5_000))
        cache.store("k", "v", now = 0)
        // clear() removes entries for all users; the user is selected again before the next load.
        cache.clear()
        cache.selectUser(1)
        assertNull(cache.load("k", now = 0))
    }

    @Test
    fun `f2 registry of an object`() {
        assertEquals(js("""{"soro":"akt_reestr_obyekt_v1","obyekt_id":11,"tur":"f2"}"""), F2Registry.buildRegistryRequest(11))
        // Of three rows only the first survives: the second has no id and the third's string id is
        // not accepted, while 101.0 becomes 101.
        val acts = F2Registry.parseF2Acts(js("""{"ok":true,"natija":{"ok":true,"qatorlar":[
            {"id":101.0,"obyekt_id":11,"raqam":"F2-001","oy":"2026-11","lifecycle_status":"checked","qator_soni":3,"farq":-1.5,"versiya":2},
            {"raqam":"no id"},{"id":"102","raqam":7,"farq":0.8}]}}"""))!!
        assertEquals(listOf(101L), acts.map { it.id })
        with(acts.single()) {
            // hasDiff is true because farq is non-zero (−1.5).
            assertEquals(listOf<Any?>(11L, "F2-001", "2026-11", 3, true, 2), listOf(obyektId, raqam, oy, rows, hasDiff, version))
            assertEquals(uz.anncorp.smeta.core.data.ActStatus.CHECKED, parsedStatus)
        }
        // A false inner ok and a missing top-level ok both give null.
        assertNull(F2Registry.parseF2Acts(js("""{"ok":true,"natija":{"ok":false,"qatorlar":[]}}""")))
        assertNull(F2Registry.parseF2Acts(js("""{"natija":{"ok":true,"qatorlar":[]}}""")))
        // A date is reduced to month.year; text that is not a date is returned unchanged.
        assertEquals("07.2026", F2Registry.formatPeriod("2026-07-15"))
        assertEquals("iyul", F2Registry.formatPeriod("iyul"))
    }

    @Test
    fun `manager panel money per object`() {
        assertEquals(js("""{"soro":"rahbar_panel_v1","kompaniya_id":1}"""), buildPanelRequest(1))
        // The second object has no obyekt_id and is dropped, so the map holds one entry.
        val money = parseObjectMoneys(js("""{"ok":true,"natija":{"ok":true,"obyektlar":[
            {"obyekt_id":11,"smeta":{"qqs_bilan":112,"ustamali":100,"ustamasiz":90},"fakt":{"qqs_bilan":1},
             "f2_qoralama":{"soni":2},"bajarilish":{"fakt":40.5,"f2":30,"f3":10},"shartnoma":{"qqs_bilan":500},"tolangan":200,"qarz":300},
            {"nom":"no id"}]}}"""))!!
        val m = money.getValue(11)
        assertEquals(SumPack(112.0, 100.0, 90.0), m.smeta)
        // The fakt pack lacks two of its three sums, so it is null instead of partial.
        assertNull(m.fakt)
        // The draft count is read from f2_qoralama.soni, and whole numbers such as 30 come back as
        // Double.
        assertEquals(listOf<Any?>(2, 40.5, 30.0, 10.0, 500.0, 200.0, 300.0), listOf(m.f2DraftCount, m.factPct, m.f2Pct, m.f3Pct, m.contractQqs, m.paid, m.debt))
        assertEquals(1, money.size)
        assertNull(parseObjectMoneys(js("""{"ok":true,"natija":{"ok":false}}""")))
        // A quoted number makes the whole pack null.
        assertNull(parseSumPack(js("""{"qqs_bilan":1,"ustamali":"2","ustamasiz":3}""")))
    }

    @Test
    fun `debt summary keeps debtor contracts only`() {
        assertEquals(js("""{"soro":"qarz_svod_v1","kompaniya_id":1}"""), buildDebtSummaryRequest(1))
        // Only debtor rows with an id are kept; within a row, objects without an id are dropped.
        val lines = parseDebtLines(js("""{"ok":true,"natija":{"qatorlar":[
            {"shartnoma_id":5,"raqam":"12/A","nom":"Qurilish","kontragent":"Beton MChJ","shartnoma_summa":1000,"f3_sotuv":800,
             "tolangan":500,"qarz":300,"oxirgi_tolov_sana":"2026-12-01","yonalish":"debitor","obyektlar":[{"id":11,"nom":"Uy"},{"nom":"x"}]},
            {"shartnoma_id":6,"yonalish":"kreditor"},{"raqam":"no id"}]}}"""))
        assertEquals(
            listOf(DebtLine(5, "12/A", "Qurilish", "Beton MChJ", 1000.0, 800.0, 500.0, 300.0, "2026-12-01", listOf(DebtObject(11, "Uy")))),
            lines,
        )
        // ok false at either level gives null.
        assertNull(parseDebtLines(js("""{"ok":false}""")))
        assertNull(parseDebtLines(js("""{"ok":true,"natija":{"ok":false,"qatorlar":[]}}""")))
    }

    @Test
    fun `object totals`() {
        // The filter is a plain string in the request.
        assertEquals("kompaniya_id=eq.1", buildObjectTotalsRequest(1)["filtr"].toString().trim('"'))
        // Rows without an id and non-object entries are skipped.
        val objects = parseObjects(js("""{"ok":true,"natija":{"qatorlar":[{"id":11,"nom":"Uy","tur":"turar","qator_soni":4,"narxsiz":1,"jami":99.5},{"nom":"no id"},5]}}"""))
        assertEquals(listOf(Obj(11, "Uy", "turar", 4, 1, 99.5)), objects)
        // A missing ok is accepted; a missing name becomes an empty string and missing numbers
        // stay null.
        assertEquals(listOf(Obj(12, "", null, null, null, null)), parseObjects(js("""{"qatorlar":[{"id":12}]}""")))
        assertNull(parseObjects(js("""{"ok":false,"qatorlar":[]}""")))
        // ok true without a row list is still null.
        assertNull(parseObjects(js("""{"ok":true}""")))
    }

    @Test
    fun `fact batch request and its summary lines`() {
        val request = buildFaktRequest("fakt_yoz", 1, 11, "2026-12-14", listOf(FaktLine(7, 2.5)), "op-1")
        assertEquals(js("""{"amal":"fakt_yoz","kompaniya_id":1,"obyekt_id":11,"sana":"2026-12-14","qatorlar":[{"qator_id":7,"hajm":2.5}],"operation_id":"op-1"}"""), request)
        // qator_soni 2.0 is read as Int 2, the non-boolean takror gives replay false, and the
        // warning without an id is dropped.
        val result = parseResult(js("""{"ok":true,"raqam":"F-7","jami":1500,"qator_soni":2.0,"narxsiz":3,
            "ogohlantirish":[{"qator_id":7,"nom":"Beton","bor":1000,"qoshilmoqda":250.5},{"nom":"no id"}],"takror":"yes"}"""))!!
        assertEquals(listOf<Any?>(true, "F-7", 1500.0, 2, 3, false), listOf(result.ok, result.raqam, result.jami, result.lineCount, result.unpricedCount, result.replay))
        // Numbers use a no-break space for thousands and a comma for decimals (1 000, 250,5); the
        // missing limit prints as a dash, and the unpriced count adds its own line.
        assertEquals(listOf("Beton: 1\u00a0000 + 250,5 > —", "3 ta qator narxsiz"), formatSummaryLines(result))
        assertNull(parseResult(js("[]")))
    }

    @Test
    fun `document list and single document`() {
        assertEquals("/api/hujjat-royxat?kompaniya_id=1&obyekt_id=11&limit=300", buildDocumentsListPath(1, 11))
        assertEquals("/api/hujjat-ol?id=5", buildDocumentPath(5))
        // Only string ids are kept, so 7 and "x" are dropped; a blank filename falls back to
        // "hujjat-<id>".
        val docs = parseDocuments(js("""{"ok":true,"documents":[
            {"id":"5","filename":"akt.pdf","type":"akt","mime":"application/pdf","size":2048,"updatedAt":"2026-12-01","canonicalStatus":"READY"},
            {"id":"6","filename":" "},{"id":7},{"id":"x"}]}"""))!!
        // ready is true only for the document with READY status.
        assertEquals(listOf("akt.pdf" to true, "hujjat-6" to false), docs.map { it.name to it.ready })
        assertEquals("application/octet-stream", docs[1].mime)
        // No ok flag gives null.
        assertNull(parseDocuments(js("""{"documents":[]}""")))
    }
}
