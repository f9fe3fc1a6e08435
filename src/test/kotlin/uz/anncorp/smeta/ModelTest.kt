/*
 * Checks the model layer: decoding the column-packed estimate into an ordered tree, filtering that
 * tree, the JSON builders for queries, profile, stock movements and voice commands, and the
 * parsers that turn server replies into rows, voice steps and totals text. The estimate packet
 * stores each field as a column, and string fields hold indexes into the lugat dictionaries, so
 * one fixture serves several tests. Parsers return null for replies with a failed or missing ok or
 * list, and skip rows that lack the fields they need.
 */
package uz.anncorp.smeta

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlinx.serialization.json.JsonObject
import uz.anncorp.smeta.core.data.ApiResult
import uz.anncorp.smeta.model.ActRow
import uz.anncorp.smeta.model.FaktDoc
import uz.anncorp.smeta.model.MoveRow
import uz.anncorp.smeta.model.Profile
import uz.anncorp.smeta.model.VoiceStep
import uz.anncorp.smeta.model.buildActsQuery
import uz.anncorp.smeta.model.buildOperation
import uz.anncorp.smeta.model.buildOperationBody
import uz.anncorp.smeta.model.buildPriceCentersQuery
import uz.anncorp.smeta.model.buildProfileUpdate
import uz.anncorp.smeta.model.buildRowsQuery
import uz.anncorp.smeta.model.buildSimpleOperation
import uz.anncorp.smeta.model.filterNodesByQuery
import uz.anncorp.smeta.model.parseActs
import uz.anncorp.smeta.model.parseJournal
import uz.anncorp.smeta.model.parseMaterials
import uz.anncorp.smeta.model.parseProfile
import uz.anncorp.smeta.model.parseRowEntries
import uz.anncorp.smeta.model.parseSmetaPackage
import uz.anncorp.smeta.model.summarizeTotals
import uz.anncorp.smeta.model.toVoiceStep
import uz.anncorp.smeta.stock.MovementType
import uz.anncorp.smeta.stock.buildAnalysisRequest
import uz.anncorp.smeta.stock.buildConfirmRequest
import uz.anncorp.smeta.stock.buildMovementRequest

class ModelTest {
    // Ids 1..5: 1 a root section (order 2), 2 a root work (order 1), 3 a resource under 2,
    // 4 and 5 sections under 3 (5 first by order). Dictionaries hold tur/kod/nom/birlik.
    private val packet = """{"format":"t2-paket/1","obyekt_id":11,"soni":5,
        "q":{"id":[1,2,3,4,5],"tur":[0,2,1,0,0],"kod":[0,1,2,3,4],"nom":[0,1,2,3,4],"birlik":[null,0,1,0,0],
             "hajm":[null,10,4,1,1],"narx":[null,100,5,null,null],"summa":[null,1000,20,null,null],
             "ota_id":[null,null,2,3,3],"tartib":[2,1,1,2,1]},
        "h":{"fakt_hajm":[0,1,0,2,3],"fakt_summa":[0,0,0,0,0],"f2_hajm":[0,0,0,0,0],"f2_summa":[0,0,0,0,0],"smeta_hajm":{"3":7.5}},
        "lugat":{"tur":["bl","rz","ish"],"kod":["B1","E1-1","R-9","S-4","S-5"],"nom":["Bo'lim","Beton quyish","Sement","Kirim","Chiqim"],"birlik":["m3","t"]}}"""

    @Test
    fun `estimate package is ordered as a tree with depths and rolled-up fact`() {
        // Siblings are ordered by tartib and each subtree follows its parent: root 2 (order 1),
        // its resource 3, then 3's sections 5 and 4, then root 1.
        val nodes = parseSmetaPackage(js(packet))!!.nodes
        assertEquals(listOf(2L, 3L, 5L, 4L, 1L), nodes.map { it.id })
        assertEquals(listOf(0, 1, 2, 2, 0), nodes.map { it.depth })
        val resource = nodes[1]
        // amount is 7.5 because h.smeta_hajm for id 3 overrides the column value 4; code, name and
        // unit come from the dictionary indexes.
        assertEquals(listOf<Any?>(2L, "R-9", "Sement", "t", 7.5, 5.0, true), listOf(resource.parentId, resource.code, resource.name, resource.unit, resource.amount, resource.price, resource.hasChildren))
        // roll sums the fakt_hajm of the children: sections 4 and 5 give 2 + 3 = 5; work node 2
        // keeps null.
        assertEquals(5.0, resource.roll)
        assertNull(nodes[0].roll)
        // A soni that does not match the column length, or an unknown format, gives null.
        assertNull(parseSmetaPackage(js(packet.replace("\"soni\":5", "\"soni\":4"))))
        assertNull(parseSmetaPackage(js(packet.replace("t2-paket/1", "t2-paket/2"))))
    }

    @Test
    fun `estimate filtering hides collapsed subtrees and keeps ancestors of matches`() {
        val nodes = parseSmetaPackage(js(packet))!!.nodes
        // The set lists expanded ids, so with none expanded and a blank query only the roots show.
        assertEquals(listOf(2L, 1L), filterNodesByQuery(nodes, emptySet(), " ").map { it.id })
        // Expanding 2 shows 3, but 3's children stay hidden because 3 is not expanded.
        assertEquals(listOf(2L, 3L, 1L), filterNodesByQuery(nodes, setOf(2L), "").map { it.id })
        // A match on name ignores case and ignores collapse, keeping the matched node with its
        // ancestors and dropping non-matching roots.
        assertEquals(listOf(2L, 3L, 4L), filterNodesByQuery(nodes, emptySet(), "kirim").map { it.id })
        // Codes match case-insensitively too.
        assertEquals(listOf(2L, 3L, 5L), filterNodesByQuery(nodes, emptySet(), "s-5").map { it.id })
    }

    @Test
    fun `act rows take names from the tree, and fact acts of an object`() {
        val byId = parseSmetaPackage(js(packet))!!.byId
        assertEquals("akt_id=eq.101", (buildRowsQuery(101)["filtr"] as kotlinx.serialization.json.JsonPrimitive).content)
        // A row whose id is in the tree takes code, name and unit from it; an unknown id gets
        // "#<id>" as its name; a row with no qator_id is dropped.
        val rows = parseRowEntries(js("""{"ok":true,"qatorlar":[{"qator_id":3,"hajm":2,"narx":5,"summa":10},{"qator_id":99},{"hajm":1}]}"""), byId)
        assertEquals(listOf(ActRow(3, "R-9", "Sement", "t", 2.0, 5.0, 10.0), ActRow(99, null, "#99", null, null, null, null)), rows)
        assertEquals("obyekt_id=eq.11&tur=eq.fakt", (buildActsQuery(11)["filtr"] as kotlinx.serialization.json.JsonPrimitive).content)
        // The act without an id is skipped, and hujjat_jami becomes the total.
        assertEquals(listOf(FaktDoc(7, "F-7", "2026-12", "draft", 12.5)),
            parseActs(js("""{"natija":{"qatorlar":[{"id":7,"raqam":"F-7","oy":"2026-12","lifecycle_status":"draft","hujjat_jami":12.5},{"raqam":"x"}]}}""")))
        // A false inner ok gives null.
        assertNull(parseActs(js("""{"natija":{"ok":false,"qatorlar":[]}}""")))
    }

    @Test
    fun `profile read and update`() {
        // Fields missing from profil become null; a reply without profil gives null.
        assertEquals(Profile("Ali", "ali@x.uz", "+998", null), parseProfile(js("""{"profil":{"ism":"Ali","login":"ali@x.uz","telefon":"+998"}}""")))
        assertNull(parseProfile(js("""{"ok":true}""")))
        // The name is trimmed, a null value is left out, and an empty string is sent as given.
        assertEquals(js("""{"amal":"yangila","ism":"Ali","til":""}"""), buildProfileUpdate(" Ali ", null, ""))
    }

    @Test
    fun `material price centres`() {
        assertEquals(js("""{"jadval":"t2_narx_markaz","filtr":"kompaniya_id=eq.1","tartib":"nom.asc","limit":20000}"""), buildPriceCentersQuery(1))
        // An empty row gets defaults: empty name, zero counts and no risk flag.
        val rows = parseMaterials(js("""{"qatorlar":[{"nom":"Sement","birlik":"t","obyekt_soni":3,"smeta_max":900,"belgilangan_narx":850,"xavf":true},{}]}"""))!!
        assertEquals(listOf<Any?>("Sement", 3, 900.0, 850.0, true), rows[0].let { listOf(it.nom, it.obyektSoni, it.smetaMax, it.belgilangan, it.xavf) })
        assertEquals(listOf<Any?>("", 0, false), rows[1].let { listOf(it.nom, it.qatorSoni, it.xavf) })
    }

    @Test
    fun `voice command requests`() {
        // The text is trimmed and the locale "ru-RU" becomes "rus".
        assertEquals(js("""{"amal":"tahlil","kompaniya_id":1,"sklad_id":2,"til":"rus","matn":"sement 10 qop","narx_rejim":"siz"}"""),
            buildAnalysisRequest(1, 2, "  sement 10 qop ", "ru-RU", "siz"))
        assertEquals(js("""{"amal":"tasdiq","kompaniya_id":1,"sklad_id":2,"token":"t-1"}"""), buildConfirmRequest(1, 2, "t-1"))
        // The simple operation builds exactly the confirm body.
        assertEquals(buildConfirmRequest(1, 2, "t-1"), buildSimpleOperation(1, 2, "t-1"))
        // An issue becomes "chiqim"; blank strings and null fields are omitted, and the price is
        // not sent for an issue.
        assertEquals(js("""{"amal":"chiqim","nomi":"Sement","miqdor":2.0}"""),
            buildMovementRequest(1, 2, MovementType.ISSUE, " Sement ", " ", 2.0, "", "", null, narx = 500.0)["buyruq"])
        // A receipt becomes "prixod" and carries price, counterparty and object, with narx_rejim
        // coming out as "bilan" for these arguments.
        assertEquals(js("""{"amal":"prixod","nomi":"Sement","miqdor":3.0,"kontragent":"Beton MChJ","obyekt":"Uy","narx":500.0,"narx_rejim":"bilan"}"""),
            buildMovementRequest(1, 2, MovementType.RECEIVE, "Sement", "", 3.0, "Beton MChJ", "", "Uy", 500.0, "x")["buyruq"])
        // The operation name "rasxod" maps to "chiqim"; the last argument does not appear in
        // buyruq.
        assertEquals(js("""{"amal":"chiqim","nomi":"Sement","miqdor":4.0,"kontragent":"Ombor-2","obyekt":"Uy"}"""),
            buildOperation(1, 2, "rasxod", "Sement", "Ombor-2", 4.0, "Uy", "11")["buyruq"])
        val tanlov = js("""{"variant":1}""")
        assertEquals(tanlov, buildOperationBody(1, 2, "sement", tanlov as JsonObject)["tanlov"])
        // An empty choice object is omitted, not sent as {}.
        assertNull(buildOperationBody(1, 2, "sement", JsonObject(emptyMap()))["tanlov"])
    }

    /**
     * Status 0 with no body stands for a request that got no reply.
     */
    private fun step(status: Int, body: String?) = ApiResult(status, body?.let(::js)).toVoiceStep()

    @Test
    fun `voice step states`() {
        assertIs<VoiceStep.Fail>(step(0, null))
        // A non-success status uses the server's xabar when present, otherwise an "HTTP <code>"
        // text.
        assertEquals(VoiceStep.Fail("Byudjet tugadi"), step(402, """{"xabar":"Byudjet tugadi"}"""))
        assertEquals(VoiceStep.Fail("Xato HTTP 500"), step(500, null))
        // ok false with status 200 is still a failure, with the code as its message.
        assertEquals(VoiceStep.Fail("BAD"), step(200, """{"ok":false,"code":"BAD"}"""))
        val ask = assertIs<VoiceStep.Ask>(step(200, """{"holat":"savol","matn":"sement","variantlar":[{"yorliq":"","tanlov":{"id":1}},{"yorliq":"x"}]}"""))
        // A blank label becomes "Tanlash"; a variant with no tanlov is dropped.
        assertEquals(listOf("Tanlash"), ask.variants.map { it.label })
        assertEquals("sement", ask.heard)
        val preview = assertIs<VoiceStep.Preview>(step(200, """{"holat":"tasdiq_kerak","token":"t-1","preview":{"tur":"KIRIM","nomi":"Sement",
            "birligi":"t","miqdor":2,"ogohlantirish":[" narx yo'q ",""],"narx_sorov":"true","qoldiq_hozir":1,"qoldiq_keyin":3}}"""))
        // tur is lowercased, warnings are trimmed with blanks removed, and the string "true"
        // counts as needing a price.
        assertEquals(listOf<Any?>("kirim", "Sement", 2.0, listOf("narx yo'q"), true, 3.0), preview.let { listOf(it.amal, it.item, it.qty, it.warnings, it.needPrice, it.afterQty) })
        // A preview without a token is a failure.
        assertIs<VoiceStep.Fail>(step(200, """{"holat":"tasdiq_kerak","preview":{}}"""))
        // The date goes into the title; candidates without a name are skipped, and an empty list
        // gives a single "Topilmadi" line.
        assertEquals(VoiceStep.Info("Qoldiq (2026-12-14)", listOf("Topilmadi")), step(200, """{"holat":"javob","sana":"2026-12-14","nomzodlar":[{"qoldiq":1}]}"""))
        assertEquals(VoiceStep.Info("Qoldiq", listOf("Sement: 1\u00a0500 t")), step(200, """{"holat":"javob","nomzodlar":[{"nomi":"Sement","qoldiq":1500,"birligi":"t"}]}"""))
        // This state is reported as a failure with a fixed message.
        assertEquals(VoiceStep.Fail("Omborda yetarli qoldiq yo'q"), step(200, """{"holat":"qoldiq_yetmaydi"}"""))
        // A report whose totals are empty still parses as Info.
        assertIs<VoiceStep.Info>(step(200, """{"holat":"hisobot","hisobot":{"jami":{}}}"""))
    }

    @Test
    fun `totals and the stock journal`() {
        // A missing period end prints "…", a missing sum prints "—", and units with no or zero
        // amount are left out, so issues show 0 ta and a dash.
        assertEquals(
            listOf("Davr: 2026-12-01 — …", "Kirim: 2 ta, 5 t, 1,5 m3", "Kirim summasi: QQS siz 1\u00a0000, QQS bilan —", "Chiqim: 0 ta, —"),
            summarizeTotals(js("""{"davr":{"dan":"2026-12-01"},"jami":{"kirim_soni":2,"kirim_summa":1000,
                "birliklar":[{"birligi":"t","kirim":5},{"birligi":"m3","kirim":1.5,"chiqim":0}]}}""") as JsonObject),
        )
        val (moves, totals) = parseJournal(js("""{"qatorlar":[{"sana":"2026-12-01","operatsiya":"prixod","nomi":"Sement","birligi":"t","obyomi":2,"summa_qqs":112},
            {"operatsiya":"rasxod"}]}"""))!!
        // "prixod" is shown as Kirim and "rasxod" as Chiqim; fields absent from a row stay null.
        assertEquals(MoveRow("2026-12-01", "Kirim", "Sement", "t", 2.0, null, null, null, null, 112.0), moves[0])
        assertEquals("Chiqim", moves[1].op)
        // With no davr in the reply, both ends of the period print as "…".
        assertEquals("Davr: … — …", totals.first())
        // A missing row list or a false ok gives null.
        assertNull(parseJournal(js("""{"ok":true}""")))
        assertNull(parseJournal(js("""{"ok":false,"qatorlar":[]}""")))
    }
}
