/*
 * Checks, without any server, the rules that turn HTTP statuses, error codes and reply bodies into
 * app states. Generation errors become SyncState, chain decisions become SyncResult, agent replies
 * become Reply, downloads become Outcome, and disk files become the screen they link to. Each test
 * calls a top-level or companion function directly with hand-built inputs, so the tests do not
 * depend on one another or on any order.
 */
package uz.anncorp.smeta

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import uz.anncorp.smeta.core.data.AgentRepository
import uz.anncorp.smeta.core.data.ApiResult
import uz.anncorp.smeta.core.data.ErrorKind
import uz.anncorp.smeta.core.data.Reply
import uz.anncorp.smeta.core.data.SyncResult
import uz.anncorp.smeta.core.data.SyncState
import uz.anncorp.smeta.core.data.toActionResult
import uz.anncorp.smeta.core.data.toApiResult
import uz.anncorp.smeta.disk.DiskFile
import uz.anncorp.smeta.disk.DiskSaveStatus
import uz.anncorp.smeta.disk.DiskSystemTarget
import uz.anncorp.smeta.disk.Outcome
import uz.anncorp.smeta.disk.parseDownload
import uz.anncorp.smeta.disk.resolveTarget

/** The status and code rules the server jobs rest on, on answers the stand-in never gives. */
class RulesTest {
    @Test
    fun `generation errors map to their states in order`() {
        // A 403 carrying the token code maps to NoTokens rather than Forbidden, while a bare 401
        // is Forbidden. A 500 with no code falls through to Failed, with the text "HTTP" plus the
        // status.
        assertEquals(SyncState.NoTokens, toApiResult(403, "TOKEN_YETMAYDI"))
        assertEquals(SyncState.Forbidden, toApiResult(401, null))
        assertEquals(SyncState.DataIncomplete, toApiResult(422, "SVOD_OQILMADI"))
        assertEquals(SyncState.Failed("HTTP 500"), toApiResult(500, null))
    }

    @Test
    fun `chain decision answers map to error kinds`() {
        // The kind follows the code wherever it comes from, whether the third ApiResult argument
        // or a "code" field in the body, and under 403, 409 or 400 alike. A 200 whose body says ok
        // false still fails, with the status as its message.
        assertEquals(SyncResult.Failed(ErrorKind.NOT_YOUR_TURN, "NAVBAT_EMAS"), toActionResult(ApiResult(403, null, "NAVBAT_EMAS")))
        assertEquals(SyncResult.Failed(ErrorKind.ROLE, "ROL_YETARLI_EMAS"), toActionResult(ApiResult(409, js("""{"code":"ROL_YETARLI_EMAS"}"""))))
        assertEquals(SyncResult.Failed(ErrorKind.FORBIDDEN, "AZO_EMAS"), toActionResult(ApiResult(400, null, "AZO_EMAS")))
        assertEquals(SyncResult.Failed(ErrorKind.FAILED, "HTTP 200"), toActionResult(ApiResult(200, js("""{"ok":false}"""))))
    }

    @Test
    fun `agent replies are read defensively`() {
        // A 422 yields Context with the "xabar" text, and its error field is ignored. A blank
        // "javob" under ok true becomes Server(null). An ok given as the string "false" counts as
        // failure, so its error surfaces in Server.
        assertEquals(Reply.Context("Savol noaniq"), AgentRepository.parseReply(ApiResult(422, js("""{"xabar":"Savol noaniq","error":"x"}"""))))
        assertEquals(Reply.Server(null), AgentRepository.parseReply(ApiResult(200, js("""{"ok":true,"javob":"  "}"""))))
        assertEquals(Reply.Server("x"), AgentRepository.parseReply(ApiResult(200, js("""{"ok":"false","error":"x"}"""))))
    }

    @Test
    fun `downloads map statuses to notices and fall back on names`() {
        // 402 maps to PAYMENT and 401 to FORBIDDEN, and a 200 with zero bytes still fails. In the
        // last case a blank name and an empty MIME fall back to the given name and
        // application/octet-stream.
        assertEquals(Outcome.Failed(DiskSaveStatus.PAYMENT), parseDownload(402, null, null, null, "a", null))
        assertEquals(Outcome.Failed(DiskSaveStatus.FORBIDDEN), parseDownload(401, null, null, null, "a", null))
        assertEquals(Outcome.Failed(DiskSaveStatus.FAILED), parseDownload(200, ByteArray(0), null, null, "a", null))
        val file = parseDownload(200, byteArrayOf(1), " ", "", "asl.bin", null) as Outcome.Attachment
        assertEquals("asl.bin" to "application/octet-stream", file.fileName to file.mimeType)
    }

    /**
     * Only the source type, source id, object id and key vary between cases; object id defaults to
     * 11, which is why the expected paths carry obyekt=11.
     */
    private fun file(type: String?, sourceId: Long? = null, objectId: Long? = 11, key: String? = null) =
        DiskFile(1, "f", null, null, null, null, false, 0, null, sourceType = type, sourceId = sourceId, objectId = objectId, key = key)

    @Test
    fun `a disk file links to the screen of its source`() {
        // The type match ignores case. Without a source id, the key's trailing period fills the
        // davr parameter; with one, the path ends in f3=shartnoma instead. Object id 0 and null
        // both leave the target's id null, and an unknown or null type gives no target.
        assertEquals(DiskSystemTarget("nakop", "/admin/nakopitelniy?obyekt=11&f3=1&davr=2026-07", 11L), resolveTarget(file("Forma3", key = "f3-11-2026-07")))
        assertEquals(DiskSystemTarget("nakop", "/admin/nakopitelniy?obyekt=11&f3=shartnoma", 11L), resolveTarget(file("forma3", sourceId = 5, key = "f3-2026-07")))
        assertEquals(DiskSystemTarget("f2", "/admin/f2-tarix", null), resolveTarget(file("f2", sourceId = 5, objectId = 0)))
        assertEquals(DiskSystemTarget("smeta", "/admin/holat", null), resolveTarget(file("ostatka", objectId = null)))
        assertNull(resolveTarget(file("boshqa")))
        assertNull(resolveTarget(file(null)))
    }
}
