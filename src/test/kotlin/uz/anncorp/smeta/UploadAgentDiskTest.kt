/*
 * Drives the higher-level repositories through the real client and the test server: evidence
 * uploads, the agent's questions and chat history, disk listings and versions, and the FileBrowser
 * state holder. Each test builds its repository on the shared api, acts, then checks both the
 * returned result types and what the server recorded in server.data. Chat history uses ETags as
 * optimistic locks, so the order of the save and delete calls in that test matters. The last test
 * gives FileBrowser a RecordingStore as its view and reads the side effects it logs.
 */
package uz.anncorp.smeta

import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import uz.anncorp.smeta.core.data.AgentRepository
import uz.anncorp.smeta.core.data.ChatCursor
import uz.anncorp.smeta.core.data.ChatMsg
import uz.anncorp.smeta.core.data.CursorState
import uz.anncorp.smeta.core.data.EvidenceUploader
import uz.anncorp.smeta.core.data.Reply
import uz.anncorp.smeta.core.data.SubmitResult2
import uz.anncorp.smeta.disk.DiskFileStore
import uz.anncorp.smeta.disk.DiskListResult
import uz.anncorp.smeta.disk.DiskRepository
import uz.anncorp.smeta.disk.DiskSaveStatus
import uz.anncorp.smeta.disk.DiskScope
import uz.anncorp.smeta.disk.FileBrowser
import uz.anncorp.smeta.disk.Outcome
import uz.anncorp.smeta.disk.fileMeta
import uz.anncorp.smeta.disk.toRows
import uz.anncorp.smeta.disk.versionMeta

class UploadAgentDiskTest : ServerTest() {
    @Test
    fun `a photo is uploaded, linked as evidence and tied to its row`() = runBlocking {
        // The lambda supplies a fixed operation id for every upload by this uploader.
        val uploader = EvidenceUploader(api) { "op-photo" }
        // A photo with a source id also creates an evidence link of type qator that joins row 55
        // to the uploaded document.
        val done = assertIs<SubmitResult2.DoneResult>(uploader.uploadPhoto(1, 11, "foto.jpg", byteArrayOf(1, 2, 3), sourceId = 55, date = "2026-12-14"))
        assertEquals(server.data.documents.single().id, done.documentId)
        val evidence = server.data.evidence.single()
        assertEquals(done.documentId to 55L, evidence.documentId to evidence.manbaId)
        assertEquals("qator", evidence.manbaTuri)
    }

    @Test
    fun `a document upload checks the file before sending and reports server refusals`() = runBlocking {
        val uploader = EvidenceUploader(api) { "op-doc" }
        assertIs<SubmitResult2.DoneResult>(uploader.uploadDocument(1, 11, "akt.pdf", "pdf".toByteArray()))
        // An empty file and one a single byte over 12 × 1024 × 1024 are rejected before sending,
        // and company 3 is refused by the server. The document count staying at 1 shows that none
        // of the three reached storage.
        assertEquals(SubmitResult2.ErrorResult("Fayl bo'sh."), uploader.uploadDocument(1, 11, "a.pdf", ByteArray(0)))
        assertEquals(SubmitResult2.ErrorResult("Fayl juda katta (eng ko'pi 12 MB)."), uploader.uploadDocument(1, 11, "a.pdf", ByteArray(12 * 1024 * 1024 + 1)))
        assertEquals(SubmitResult2.ErrorResult("Bu obyektga fayl yuklash uchun ruxsatingiz yo'q."), uploader.uploadDocument(3, 11, "a.pdf", byteArrayOf(1)))
        assertEquals(1, server.data.documents.size)
        server.stop()
        // A failure while the server is down comes back as an ErrorResult whose message starts
        // with Oflayn.
        assertTrue((uploader.uploadPhoto(1, 11, "a.jpg", byteArrayOf(1)) as SubmitResult2.ErrorResult).message.startsWith("Oflayn"))
    }

    @Test
    fun `the agent answers from the question and its context, and a spent budget is its own state`() = runBlocking {
        val agent = AgentRepository(api)
        // The blank reply in the history is left out, so the answer counts 2 earlier messages. The
        // question is trimmed, and object id 11 brings its name into the answer.
        val history = listOf(ChatMsg(true, "Salom"), ChatMsg(false, " "), ChatMsg(false, "Va alaykum"))
        val answer = assertIs<Reply.Answer>(agent.sendQuestion("  Beton qancha?  ", 1, history, 11))
        assertEquals("«Beton qancha?» bo'yicha javob, obyekt: Yunusobod 5-uy; oldingi 2 ta xabar hisobga olindi.", answer.text)
        assertTrue(answer.local)
        // Company 2's spent budget comes back as Budget rather than an error, and a blank question
        // gives Context(null). After the server stops, the same kind of call gives Network.
        assertEquals(Reply.Budget("Kompaniyaning AI byudjeti tugagan."), agent.sendQuestion("Beton?", 2, emptyList(), null))
        assertEquals(Reply.Context(null), agent.sendQuestion(" ", 1, emptyList(), null))
        server.stop()
        assertEquals(Reply.Network, agent.sendQuestion("Beton?", 1, emptyList(), null))
    }

    @Test
    fun `chat history syncs, saves and deletes with etags, and a stale etag is refused`() = runBlocking {
        val agent = AgentRepository(api)
        // Without a cursor the list comes back with a null state.
        val list = agent.syncHistory(1)!!
        assertEquals(listOf("chat-1"), list.items.map { it.id })
        assertNull(list.state)
        // A cursor without an etag gets Changed, with the messages and a new etag. Sending that
        // etag back gives Same, and an unknown id gives Missing.
        val changed = assertIs<CursorState.Changed>(agent.syncHistory(1, ChatCursor("chat-1"))!!.state)
        assertEquals(ChatMsg(true, "Beton qancha kerak?"), changed.messages!!.first())
        assertEquals(CursorState.Same, agent.syncHistory(1, ChatCursor("chat-1", changed.etag))!!.state)
        assertEquals(CursorState.Missing, agent.syncHistory(1, ChatCursor("chat-9"))!!.state)

        val messages = listOf(ChatMsg(true, "  Armatura   narxi  qancha? "), ChatMsg(false, "Aniqlayman."))
        // deriveTitle trims and collapses runs of whitespace in the first message.
        val title = AgentRepository.deriveTitle(messages)
        assertEquals("Armatura narxi qancha?", title)
        // Saving chat-2 without an etag creates it, and repeating that create is Stale because the
        // chat now exists.
        val created = assertIs<AgentRepository.SyncResult.Saved>(agent.saveHistory(1, ChatCursor("chat-2"), title, messages))
        assertEquals(AgentRepository.SyncResult.Stale, agent.saveHistory(1, ChatCursor("chat-2"), title, messages))
        // Appending with the created etag succeeds once; the same etag afterwards is Stale because
        // the save replaced it. The chat then holds 4 messages, two from each save.
        val appended = assertIs<AgentRepository.SyncResult.Saved>(agent.saveHistory(1, ChatCursor("chat-2", created.etag), null, messages))
        assertEquals(AgentRepository.SyncResult.Stale, agent.saveHistory(1, ChatCursor("chat-2", created.etag), null, messages))
        assertEquals(4, server.data.chats.last().messages.size)
        // A save against the current etag that also passes a title returns Failed.
        assertEquals(AgentRepository.SyncResult.Failed, agent.saveHistory(1, ChatCursor("chat-2", appended.etag), "title", messages))

        // Delete also needs the current etag: the old one is Stale, the latest one deletes, and a
        // later sync reports Missing.
        assertEquals(AgentRepository.SyncResult.Stale, agent.deleteHistory(1, ChatCursor("chat-2", created.etag)))
        assertEquals(AgentRepository.SyncResult.Deleted, agent.deleteHistory(1, ChatCursor("chat-2", appended.etag)))
        assertEquals(CursorState.Missing, agent.syncHistory(1, ChatCursor("chat-2", appended.etag))!!.state)
    }

    @Test
    fun `disk listings per scope become rows`() = runBlocking {
        val disk = DiskRepository(api)
        // Row keys are "p" plus the id for a folder and "f" plus the id for a file, and folders
        // come before files.
        val mine = assertIs<DiskListResult.Listing>(disk.loadListing(DiskScope.MINE, null)).value
        assertEquals(listOf("p201", "f301"), mine.toRows().map { it.key })
        // The file subtitle joins size and version with a centred dot.
        assertEquals("14 B  ·  v1", mine.toRows()[1].subtitle)
        // Listing folder 212 of company 1 also returns its breadcrumb path, outermost first.
        val folder = assertIs<DiskListResult.Listing>(disk.loadListing(DiskScope.COMPANY, 1, 212)).value
        assertEquals(listOf("Aktlar", "2026"), folder.path.map { it.name })
        assertEquals(listOf("f311"), folder.toRows().map { it.key })
        // SHARED has its own result type, and its row's trailing text is the date shown in
        // day.month.year form.
        val shared = assertIs<DiskListResult.Shared>(disk.loadListing(DiskScope.SHARED, null)).items
        assertEquals(listOf("f401"), shared.toRows().map { it.key })
        assertEquals("01.01.2027", shared.toRows().single().trailing)
        // TRASH lists company 1's removed file, flagged inTrash.
        val trash = assertIs<DiskListResult.Listing>(disk.loadListing(DiskScope.TRASH, 1)).value
        assertEquals(listOf(313L), trash.files.map { it.fileId })
        assertTrue(trash.files.single().inTrash)
    }

    @Test
    fun `disk refuses a company without an id or membership, and reports offline`() = runBlocking {
        val disk = DiskRepository(api)
        // A COMPANY listing with no company id, or with a company the user does not belong to, is
        // forbidden rather than offline. Once the server stops, a listing reports offline and
        // fetchVersions returns null.
        assertEquals(DiskListResult.Failed(offline = false, forbidden = true), disk.loadListing(DiskScope.COMPANY, null))
        assertEquals(DiskListResult.Failed(offline = false, forbidden = true), disk.loadListing(DiskScope.COMPANY, 3))
        server.stop()
        assertEquals(DiskListResult.Failed(offline = true, forbidden = false), disk.loadListing(DiskScope.MINE, null))
        assertNull(disk.fetchVersions(311))
    }

    @Test
    fun `file versions, their meta, and opening a version`() = runBlocking {
        val disk = DiskRepository(api)
        val file = assertIs<DiskListResult.Listing>(disk.loadListing(DiskScope.COMPANY, 1, 212)).value.files.single()
        // Versions come oldest first, and only the latest is flagged current.
        val versions = disk.fetchVersions(file.fileId)!!
        assertEquals(listOf(1 to false, 2 to true), versions.map { it.number to it.current })
        // versionMeta shows size, date and author, while fileMeta shows size, version and date.
        assertEquals("9 B  ·  28.11.2026  ·  Aziz Prorab", versionMeta(versions[0]))
        assertEquals("21 B  ·  v2  ·  03.12.2026", fileMeta(file))
        // Asking for version 1 returns its 9 bytes, not the current 21. An unknown version number
        // gives MISSING, and an unknown file id gives no versions.
        val first = assertIs<Outcome.Attachment>(disk.fetchItem(file, 1))
        assertContentEquals("F2-001 v1".toByteArray(), first.bytes)
        assertEquals("F2-001.pdf" to "application/pdf", first.fileName to first.mimeType)
        assertEquals(Outcome.Failed(DiskSaveStatus.MISSING), disk.fetchItem(file, 9))
        assertNull(disk.fetchVersions(999))
    }

    /**
     * Records every call the browser makes on its view as a text event; listNames answers with the
     * names given at construction.
     */
    private class RecordingStore(private val modules: Set<String>) : DiskFileStore {
        val events = mutableListOf<String>()
        override fun upload(name: String, mime: String, bytes: ByteArray, replace: Boolean) { events += "upload $name $mime ${bytes.size}" }
        override fun listNames() = modules
        override fun open(context: String, objectId: Long?) { events += "open $context $objectId" }
        override fun close(context: String) { events += "close $context" }
    }

    @Test
    fun `the file browser walks tabs and folders, fetches into the view and links to the source screen`() = runBlocking {
        // The browser launches its loads in this runBlocking scope, which is why every wait below
        // is bounded by withTimeout.
        val browser = FileBrowser(DiskRepository(api), this) { 1L }
        val view = RecordingStore(setOf("f2"))
        browser.view = view
        // Suspends until the state reaches READY, failing after five seconds, and returns that
        // state.
        suspend fun ready() = withTimeout(5_000) { browser.state.first { it.status == FileBrowser.LoadStatus.READY } }

        browser.selectSection(DiskScope.COMPANY)
        assertEquals(listOf("p211", "f312"), ready().rows.map { it.key })
        // Pushing two folders reaches folder 212, the same one the listing test reads, which holds
        // f311.
        browser.pushFolder(211, "Aktlar")
        browser.pushFolder(212, "2026")
        assertEquals(listOf("f311"), ready().rows.map { it.key })
        // Versions arrive in the detail asynchronously, so the test waits for them before saving.
        browser.openItem("f311")
        withTimeout(5_000) { browser.state.first { it.detail?.versions != null } }
        // Saving with a null version uploads the current 21-byte file to the view and ends with
        // notice SAVED once busy turns false.
        browser.updateItem(null, save = true)
        assertEquals(DiskSaveStatus.SAVED, withTimeout(5_000) { browser.state.first { it.detail?.busy == false } }.detail!!.notice)
        // The view that lists f2 makes scrolling open module f2 with object 11. The second view
        // lists nothing, so the same call opens the admin path with no object id. The first view's
        // events are copied over so one list shows the whole sequence.
        browser.scrollToTarget()
        browser.view = RecordingStore(emptySet()).also { it.events += view.events }
        browser.scrollToTarget()
        assertEquals(
            listOf("upload F2-001.pdf application/pdf 21", "open f2 11", "open /admin/f2-tayyorlash?obyekt=11&akt=101 null"),
            (browser.view as RecordingStore).events,
        )
        // popFolder goes back one level to folder 211, whose only row is the subfolder p212.
        browser.popFolder()
        assertEquals(listOf("p212"), ready().rows.map { it.key })
        // Switching section starts from that section's root, where TRASH shows two files.
        browser.selectSection(DiskScope.TRASH)
        assertEquals(listOf("f303", "f313"), ready().rows.map { it.key })
    }
}
