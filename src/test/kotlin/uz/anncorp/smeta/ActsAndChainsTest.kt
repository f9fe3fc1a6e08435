/*
 * Exercises act status changes, sum-pack lookups, document export, approval chains and
 * notifications end to end against the test server inherited from ServerTest. Each test drives a
 * repository or ActSubmitter through the shared api client and checks the typed result, then
 * usually stops the server to check the offline path. The server's data is reset per test by the
 * base class, so versions and chain states start from the same fixture each time. Order inside a
 * test matters: server.stop() must come last, and the step-up test sets api.stepUpHandler between
 * calls.
 */
package uz.anncorp.smeta

import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import uz.anncorp.smeta.core.data.ActLifecycle
import uz.anncorp.smeta.core.data.ActStatus
import uz.anncorp.smeta.core.data.ActSubmitter
import uz.anncorp.smeta.core.data.DocumentRepository
import uz.anncorp.smeta.core.data.ErrorKind
import uz.anncorp.smeta.core.data.F2Act
import uz.anncorp.smeta.core.data.NotificationRepository
import uz.anncorp.smeta.core.data.PackLookupResult
import uz.anncorp.smeta.core.data.ReviewDecision
import uz.anncorp.smeta.core.data.ServerStatus
import uz.anncorp.smeta.core.data.SubmitResult
import uz.anncorp.smeta.core.data.SumPack
import uz.anncorp.smeta.core.data.SumPackRepository
import uz.anncorp.smeta.core.data.SyncResult
import uz.anncorp.smeta.core.data.SyncState
import uz.anncorp.smeta.core.data.errorMessage
import uz.anncorp.smeta.core.validation.ItemChecker

class ActsAndChainsTest : ServerTest() {
    /**
     * Only id and version vary; object 11 and the null/false fields are fixed. Version is what the
     * server compares, so a wrong or null value yields STALE_VERSION.
     */
    private fun act(id: Long, version: Int?) = F2Act(id, 11, null, null, null, null, null, null, false, version)
    /**
     * Builds a fresh ActSubmitter over the shared api each time, always for company 1 with the
     * fixed string "op".
     */
    private suspend fun submit(act: F2Act, to: ActStatus, reason: String? = null) =
        ActSubmitter(api).submitAct(1, act, to, "op", reason)

    /** The app's step-up handler: it confirms (a PIN here) and stores the signature with its lifetime. */
    private val pinChecker = object : ItemChecker {
        // Records the methods the server asked for, so the test can check that step-up requested
        // exactly "pin".
        var asked = emptyList<String>()
        override suspend fun check(methods: List<String>): Boolean {
            asked = methods
            // The signature is stored before returning true, so the retried request can carry it.
            signature.put("pin-signature", 60_000)
            return true
        }
    }

    /**
     * Each successful step returns the new status code and the version increased by one: version 1
     * gives 2, and sending 2 gives 3.
     */
    @Test
    fun `an act moves to its next status, with the button label`() = runBlocking {
        assertEquals("Tekshiruvga yuborish", ActLifecycle.statusLabel(ActStatus.DRAFT))
        assertEquals(SubmitResult.Done("submitted", 2), submit(act(101, 1), ActStatus.SUBMITTED))
        // The label of a status names the action that moves it onward, so "submitted" reads as the
        // checking step.
        assertEquals("Tekshirildi", ActLifecycle.statusLabel(ActStatus.fromCode("submitted")))
        assertEquals(SubmitResult.Done("checked", 3), submit(act(101, 2), ActStatus.CHECKED))
    }

    @Test
    fun `stale version, invalid step, missing reason and offline are told apart`() = runBlocking {
        // The server holds version 1 for act 101, so version 7 is stale.
        assertEquals(SubmitResult.Error("STALE_VERSION"), submit(act(101, 7), ActStatus.SUBMITTED))
        // Draft cannot jump straight to approved.
        assertEquals(SubmitResult.Error("INVALID_LIFECYCLE_TRANSITION"), submit(act(101, 1), ActStatus.APPROVED))
        // A reason of only a space counts as missing.
        assertEquals(SubmitResult.Error("REASON_REQUIRED"), submit(act(102, 3), ActStatus.REJECTED, " "))
        // The same act and version with a non-blank reason succeeds, moving 102 from version 3 to
        // 4.
        assertEquals(SubmitResult.Done("rejected", 4), submit(act(102, 3), ActStatus.REJECTED, "Hajm xato"))
        assertEquals(SubmitResult.Error("AKT_NOT_FOUND"), submit(act(999, 1), ActStatus.SUBMITTED))
        assertEquals("Rad etish yoki bekor qilish sababini kiriting.", ActLifecycle.errorMessage("REASON_REQUIRED"))
        // No version: refused without a request.
        assertEquals(SubmitResult.Error("STALE_VERSION"), submit(act(101, null), ActStatus.SUBMITTED))
        // Once the server is down, the result is an Error with no code and offline set, not an
        // exception.
        server.stop()
        assertEquals(SubmitResult.Error(null, offline = true), submit(act(101, 1), ActStatus.SUBMITTED))
    }

    @Test
    fun `the sum pack is read from the server, with its error texts`() = runBlocking {
        val repo = SumPackRepository(api)
        val pack = assertIs<PackLookupResult.KnownPack>(repo.fetchSumPack(101))
        // SumPack is ordered (with VAT, with markup, without markup); the fixture's 1,940,000 base
        // gives 2,328,000 after ×1.2 and 2,607,360 after a further ×1.12.
        assertEquals(SumPack(1_940_000.0 * 1.2 * 1.12, 1_940_000.0 * 1.2, 1_940_000.0), pack.pack)
        // One row of the act has no price.
        assertEquals(1, pack.unpriced)
        assertEquals(PackLookupResult.UnknownPack("AKT_NOT_FOUND"), repo.fetchSumPack(999))
        assertEquals("Summa serverda hali hisoblanmagan yoki mavjud emas.", errorMessage("AKT_NOT_FOUND"))
        server.stop()
        // Network failure surfaces as UnknownPack with the code "OFFLINE", which errorMessage also
        // maps to a text.
        assertEquals(PackLookupResult.UnknownPack("OFFLINE"), repo.fetchSumPack(101))
        assertEquals("Summa oflayn: serverdan olinmadi.", errorMessage("OFFLINE"))
    }

    @Test
    fun `documents are listed per object and exported as files`() = runBlocking {
        val repo = DocumentRepository(api)
        // Object 11 yields one item per F2 act, keyed "f2-<act id>", with the act id in the item's
        // params.
        val items = repo.createDocument(1, 11)!!
        assertEquals(listOf("f2-101", "f2-102"), items.map { it.key })
        assertEquals(mapOf("akt_id" to 101L), items[0].params)
        val pdf = assertIs<SyncState.Ready>(repo.exportDocument(1, 11, items[0], "pdf"))
        assertEquals("F2-001.pdf" to "application/pdf", pdf.fileName to pdf.mime)
        assertTrue(pdf.bytes.decodeToString().startsWith("F2 akt F2-001"))
        // Object 12 has a single item, and exporting it reports DataIncomplete instead of a file.
        val empty = repo.createDocument(1, 12)!!.single()
        assertEquals(SyncState.DataIncomplete, repo.exportDocument(1, 12, empty, "xlsx"))
        server.stop()
        assertEquals(SyncState.Offline, repo.exportDocument(1, 11, items[0], "pdf"))
    }

    @Test
    fun `incoming chains and a chain's info with its act and object name`() = runBlocking {
        val repo = DocumentRepository(api)
        // Returns a pair of server status and the incoming chains.
        val (status, chains) = repo.loadIncoming(1)
        assertEquals(ServerStatus.Ok, status)
        assertEquals(listOf(501L), chains.map { it.id })
        // Returns a triple of status, chain detail and the linked document; detail and document
        // are null when lookup fails.
        val (infoStatus, detail, doc) = repo.loadChainInfo(1, 501)
        assertEquals(ServerStatus.Ok, infoStatus)
        // This label is the step value later passed to submitTurn as the expected active step.
        assertEquals("1-2", detail!!.activeStepLabel)
        assertEquals("F2-002", doc!!.raqam)
        assertEquals("Yunusobod 5-uy", doc.obyekt)
        assertEquals("2026-12", doc.sana)
        // A name function given to the constructor replaces the object name in the returned
        // document.
        assertEquals("Bino", DocumentRepository(api) { "Bino" }.loadChainInfo(1, 501).third!!.obyekt)
        // An unknown chain reports the server's error code in the status, the first element of the
        // triple.
        assertEquals(ServerStatus.Failed("ZANJIR_TOPILMADI"), repo.loadChainInfo(1, 999).first)
    }

    @Test
    fun `a decision asks for step-up, retries with the signature and then it is not our turn`() = runBlocking {
        val repo = DocumentRepository(api)
        // With no step-up handler set, the server's step-up demand is returned as a FORBIDDEN
        // failure carrying its code.
        assertEquals(SyncResult.Failed(ErrorKind.FORBIDDEN, "STEP_UP_KERAK"), repo.submitTurn(1, 501, "1-2", ReviewDecision.APPROVE, null))
        api.stepUpHandler = pinChecker
        // With the handler set, the repository calls it and repeats the request, which now
        // succeeds.
        assertEquals(SyncResult.Done, repo.submitTurn(1, 501, "1-2", ReviewDecision.APPROVE, "OK"))
        assertEquals(listOf("pin"), pinChecker.asked)
        // After approval the first two steps are approved and the third is waiting.
        assertEquals(listOf("tasdiqlandi", "tasdiqlandi", "navbat"), server.data.chains.single().steps.map { it.holat })
        // A second decision on the same chain is refused because the turn has moved on.
        assertEquals(SyncResult.Failed(ErrorKind.NOT_YOUR_TURN), repo.submitTurn(1, 501, null, ReviewDecision.APPROVE, null))
    }

    @Test
    fun `a changed step is not decided, a reject closes the chain, offline is reported`() = runBlocking {
        val repo = DocumentRepository(api)
        api.stepUpHandler = pinChecker
        // The expected step differs from the active one, so the server refuses and nothing is
        // decided.
        assertEquals(SyncResult.Failed(ErrorKind.CHANGED), repo.submitTurn(1, 501, "2-2", ReviewDecision.REJECT, null))
        // One rejection with a reason closes the whole chain as rejected.
        assertEquals(SyncResult.Done, repo.submitTurn(1, 501, "1-2", ReviewDecision.REJECT, "Xato"))
        assertEquals("rad_etildi", server.data.chains.single().holat)
        server.stop()
        // A stopped server maps to ErrorKind.OFFLINE.
        assertEquals(SyncResult.Failed(ErrorKind.OFFLINE), repo.submitTurn(1, 501, null, ReviewDecision.APPROVE, null))
    }

    @Test
    fun `notifications list newest first, count unread and are marked read`() = runBlocking {
        val repo = NotificationRepository(api)
        val page = repo.fetchNotifications()!!
        // Fixture holds ids 1 to 3; listing is newest first.
        assertEquals(listOf(3L, 2L, 1L), page.items.map { it.id })
        assertEquals(501L, page.items[1].zanjirId)
        // Ids 2 and 3 are unread, hence the count of 2 and the unread-only list.
        assertEquals(2, repo.fetchUnreadCount())
        assertEquals(listOf(3L, 2L), repo.fetchNotifications(unreadOnly = true)!!.items.map { it.id })
        // Marking both unread ids read brings the count to zero.
        assertTrue(repo.markAsRead(listOf(2, 3)))
        assertEquals(0, repo.fetchUnreadCount())
        server.stop()
        // Offline listing returns null rather than an empty page.
        assertEquals(null, repo.fetchNotifications())
    }
}
