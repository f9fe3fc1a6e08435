// Stand-in for the app's server, not the real one: the data it keeps in memory, seeded in code
// (one user with a device token, companies, objects, F2 acts with rows, one approval chain,
// notifications, disk folders and files with versions, one shared item, one chat).
package uz.anncorp.smeta.stub

class User(val id: Long, val token: String, val email: String, val rol: String, val name: String, val tugaydi: Long)

/** The user's membership: [permissions] in the company, [budget] of agent questions left. */
class Company(val id: Long, val userId: Long, val permissions: List<String>, var budget: Int)

class ActRowData(val qatorId: Long, val hajm: Double, val narx: Double?)

class Act(
    val id: Long, val companyId: Long, val objectId: Long, val raqam: String, val oy: String,
    var status: String, var version: Int, val rows: List<ActRowData>, val tur: String = "f2",
)

class Step(val tartib: Int, val rol: String, val userId: Long, var holat: String, val muddat: String?, var izoh: String? = null)

class Chain(
    val id: Long, val companyId: Long, val hujjatTuri: String, val sarlavha: String, var holat: String,
    val raund: Int, val objectId: Long?, val manbaJadval: String, val manbaId: Long, val yaratildi: String,
    val owner: String, val steps: List<Step>,
)

class Notification(val id: Long, val userId: Long, val mavzu: String, val yaratildi: String, var oqildi: String?, val zanjirId: Long?, val xatId: Long?)

class Folder(val id: Long, val nom: String, val tizim: Boolean, val companyId: Long?, val parentId: Long?)

class Version(val raqam: Int, val bytes: ByteArray, val mime: String, val yaratildi: String, val kim: String)

class DiskFileData(
    val id: Long, val nom: String, val companyId: Long?, val folderId: Long?, val versions: List<Version>,
    val savatda: String? = null, val izohlar: Int = 0, val qulfIsm: String? = null, val tizimHujjat: Boolean = false,
    val manbaTuri: String? = null, val manbaId: Long? = null, val obyektId: Long? = null,
    val shartnomaId: Long? = null, val hujjatKalit: String? = null,
)

class Shared(val turi: String, val fileId: Long, val bergan: String, val daraja: String, val tugaydi: String)

class Document(
    val id: Long, val companyId: Long, val objectId: Long, val turi: String,
    val name: String, val mime: String, val bytes: ByteArray, val operationId: String,
)

class Evidence(val id: Long, val documentId: Long, val companyId: Long, var manbaTuri: String, var manbaId: Long?, val sana: String, val izoh: String?)

class Chat(val id: String, val companyId: Long, val title: String, val messages: MutableList<Pair<String, String>>, var updated: String)

class StubData(
    /** The stand-in's rates for the act's sum pack: markup on priced rows, then VAT. */
    val markupRate: Double = 0.2,
    val vatRate: Double = 0.12,
) {
    private var lastId = 1000L
    fun nextId() = ++lastId

    val users = listOf(
        User(7, "stub-device-token-7", "pto@smeta.test", "pto", "Nodira PTO", 1_893_456_000),
    )
    val companies = listOf(
        Company(1, 7, listOf("f2.read", "f2.write", "disk.read"), budget = 100),
        Company(2, 7, listOf("disk.read"), budget = 0),
    )
    val objects = listOf(
        mapOf("id" to 11L, "nom" to "Yunusobod 5-uy", "tur" to "turar_joy", "kompaniya_id" to 1L),
        mapOf("id" to 12L, "nom" to "Chilonzor maktab", "tur" to "maktab", "kompaniya_id" to 1L),
    )
    val acts = listOf(
        Act(101, 1, 11, "F2-001", "2026-11", "draft", 1,
            listOf(ActRowData(1, 10.0, 150_000.0), ActRowData(2, 5.5, 80_000.0), ActRowData(3, 2.0, null))),
        Act(102, 1, 11, "F2-002", "2026-12", "submitted", 3, listOf(ActRowData(1, 4.0, 150_000.0))),
        Act(103, 1, 12, "F2-003", "2026-12", "draft", 1, emptyList()),
    )
    val chains = listOf(
        Chain(501, 1, "f2", "F2-002 aktini tasdiqlash", "jarayonda", 1, null, "t2_akt", 102,
            "2026-12-01T09:00:00+05:00", "Aziz Prorab", listOf(
                Step(1, "prorab", 6, "tasdiqlandi", "2026-12-05"),
                Step(2, "pto", 7, "navbat", "2026-12-20"),
                Step(3, "rahbar", 8, "kutmoqda", "2026-12-25"),
            )),
    )
    val notifications = mutableListOf(
        Notification(1, 7, "hujjat.tasdiqlandi", "2026-11-20T10:00:00+05:00", "2026-11-21T08:00:00+05:00", null, null),
        Notification(2, 7, "hujjat.tasdiq_kutmoqda", "2026-12-01T09:00:00+05:00", null, 501, null),
        Notification(3, 7, "hujjat.xat_keldi", "2026-12-02T10:00:00+05:00", null, null, 9),
    )
    val folders = listOf(
        Folder(201, "Shaxsiy", false, null, null),
        Folder(211, "Aktlar", true, 1, null),
        Folder(212, "2026", false, 1, 211),
        Folder(231, "Boshqa kompaniya", false, 3, null),
    )
    val files = listOf(
        DiskFileData(301, "eslatma.txt", null, null, listOf(Version(1, "Beton buyurtma".toByteArray(), "text/plain", "2026-12-01T08:00:00+05:00", "Nodira PTO"))),
        DiskFileData(302, "rasm.png", null, 201, listOf(Version(1, byteArrayOf(-119, 80, 78, 71), "image/png", "2026-12-02T08:00:00+05:00", "Nodira PTO"))),
        DiskFileData(303, "eski.txt", null, null, listOf(Version(1, "eski".toByteArray(), "text/plain", "2026-10-01T08:00:00+05:00", "Nodira PTO")),
            savatda = "2026-12-10T09:00:00+05:00"),
        DiskFileData(311, "F2-001.pdf", 1, 212, listOf(
            Version(1, "F2-001 v1".toByteArray(), "application/pdf", "2026-11-28T10:00:00+05:00", "Aziz Prorab"),
            Version(2, "F2-001 v2, tuzatilgan".toByteArray(), "application/pdf", "2026-12-03T11:00:00+05:00", "Nodira PTO"),
        ), izohlar = 2, tizimHujjat = true, manbaTuri = "f2", manbaId = 101, obyektId = 11, hujjatKalit = "f2-akt-101-2026-11"),
        DiskFileData(312, "smeta.xlsx", 1, null, listOf(Version(1, "smeta".toByteArray(), "application/vnd.ms-excel", "2026-09-01T10:00:00+05:00", "Aziz Prorab")),
            manbaTuri = "smeta", obyektId = 11, qulfIsm = "Aziz Prorab"),
        DiskFileData(313, "qoralama.txt", 1, null, listOf(Version(1, "q".toByteArray(), "text/plain", "2026-08-01T10:00:00+05:00", "Aziz Prorab")),
            savatda = "2026-12-11T09:00:00+05:00"),
        DiskFileData(401, "Loyiha.pdf", 3, 231, listOf(Version(1, "Loyiha".toByteArray(), "application/pdf", "2026-12-05T10:00:00+05:00", "Rahbar Karimov"))),
    )
    val shared = listOf(Shared("fayl", 401, "Rahbar Karimov", "korish", "2027-01-01T00:00:00+05:00"))
    val documents = mutableListOf<Document>()
    val evidence = mutableListOf<Evidence>()
    val chats = mutableListOf(
        Chat("chat-1", 1, "Beton hisobi", mutableListOf("user" to "Beton qancha kerak?", "ai" to "Hajmni ayting."), "2026-12-10T12:00:00+05:00"),
    )

    fun companyOf(user: User, companyId: Long?): Company? = companies.firstOrNull { it.id == companyId && it.userId == user.id }

    fun chatEtag(chat: Chat): String = md5(json(mapOf("sarlavha" to chat.title, "xabarlar" to chat.messages.map { listOf(it.first, it.second) })).toString())

    /** Sum pack of an act: priced rows summed, markup and VAT from the settings. */
    fun sumPack(act: Act): Map<String, Any> {
        val ustamasiz = act.rows.sumOf { (it.narx ?: 0.0) * it.hajm }
        val ustamali = ustamasiz * (1 + markupRate)
        return mapOf(
            "qqs_bilan" to ustamali * (1 + vatRate), "ustamali" to ustamali, "ustamasiz" to ustamasiz,
            "narxsiz_soni" to act.rows.count { it.narx == null },
        )
    }
}
