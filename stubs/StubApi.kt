// Stand-in for the app's server, not the real one: the endpoints this library calls, answered
// from StubData. The sign-in (a seeded token), the step-up confirmation (any non-blank `tasdiq`
// passes), the document renderer (plain text of the act's rows) and the agent's language model
// (an answer built from the question and its context) are plain stand-ins too.
package uz.anncorp.smeta.stub

import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class StubApi(private val data: StubData) {
    private val transitions = mapOf(
        "draft" to setOf("submitted"), "rejected" to setOf("submitted"),
        "submitted" to setOf("checked", "rejected", "cancelled"), "checked" to setOf("approved", "rejected", "cancelled"),
    )
    private val mimes = mapOf("pdf" to "application/pdf", "xlsx" to "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")

    fun handle(c: Call): Reply = when (c.path) {
        "/api/sessiya" -> ok("rol" to c.user.rol, "email" to c.user.email, "foydalanuvchi_id" to c.user.id, "tugaydi" to c.user.tugaydi)
        "/api/company" -> JsonReply(200, json(mapOf("context_kompaniyalar" to data.companies.filter { it.userId == c.user.id }
            .map { mapOf("kompaniya_id" to it.id, "permissions" to it.permissions) })))
        "/api/sb-yoz" -> transition(c)
        "/api/sb" -> if (c.body.str("soro") == "akt_summa_paket_v1") sumPack(c) else table(c)
        "/api/hujjat-yarat" -> if (c.body.str("amal") == "yarat") render(c) else documentList(c)
        "/api/hujjat-aylanish" -> if (c.method == "POST") chainAction(c) else chainRead(c)
        "/api/foto-dalil" -> evidence(c)
        "/api/agent-ish" -> agent(c)
        "/api/hujjat-maydoni" -> disk(c)
        "/api/hujjat-maydoni-ol" -> download(c)
        else -> error(404, "NOT_FOUND")
    }

    private fun act(c: Call) = data.acts.firstOrNull { it.id == c.body.long("akt_id") }

    private fun transition(c: Call): Reply {
        val act = act(c)?.takeIf { it.companyId == c.body.long("kompaniya_id") } ?: return error(404, "AKT_NOT_FOUND")
        if (c.body.long("kutilgan_versiya")?.toInt() != act.version) return error(409, "STALE_VERSION")
        val to = c.body.str("to_status")
        if (to !in transitions[act.status].orEmpty()) return error(409, "INVALID_LIFECYCLE_TRANSITION")
        if ((to == "rejected" || to == "cancelled") && c.body.str("sabab").isNullOrBlank()) return error(422, "REASON_REQUIRED")
        act.status = to!!
        act.version++
        return ok("status" to act.status, "version" to act.version)
    }

    private fun sumPack(c: Call): Reply {
        val act = act(c) ?: return ok("natija" to mapOf("ok" to false, "code" to "AKT_NOT_FOUND"))
        return ok("natija" to mapOf("ok" to true, "paket" to data.sumPack(act)))
    }

    private fun tableRows(name: String?): List<Map<String, Any?>>? = when (name) {
        "t2_obyekt" -> data.objects
        "t2_akt" -> data.acts.map {
            mapOf("id" to it.id, "raqam" to it.raqam, "oy" to it.oy, "tur" to it.tur, "obyekt_id" to it.objectId,
                "kompaniya_id" to it.companyId, "lifecycle_status" to it.status, "versiya" to it.version,
                "hujjat_jami" to data.sumPack(it)["qqs_bilan"])
        }
        else -> null
    }

    /** `{jadval, filtr: "col=eq.v&…", ustunlar: "a,b", tartib: "col.asc|desc", limit}` over the stand-in's tables. */
    private fun table(c: Call): Reply {
        var rows = tableRows(c.body.str("jadval")) ?: return error(400, "JADVAL_YOQ")
        for (f in c.body.str("filtr").orEmpty().split('&').filter { it.isNotBlank() }) {
            val col = f.substringBefore("=eq.")
            val value = f.substringAfter("=eq.")
            rows = rows.filter { json(it[col]).let { v -> v is JsonPrimitive && v.content == value } }
        }
        c.body.str("tartib")?.let { t ->
            val col = t.substringBefore('.')
            val cmp = compareBy<Map<String, Any?>> { (it[col] as? Number)?.toDouble() ?: Double.NaN }.thenBy { it[col]?.toString() }
            rows = rows.sortedWith(if (t.endsWith(".desc")) cmp.reversed() else cmp)
        }
        val columns = c.body.str("ustunlar")?.split(',')?.map { it.trim() }
        rows = rows.take(c.body.long("limit")?.toInt() ?: rows.size)
        return ok("qatorlar" to rows.map { row -> if (columns == null) row else columns.associateWith { row[it] } })
    }

    private fun documentList(c: Call): Reply = ok("hujjatlar" to data.acts
        .filter { it.companyId == c.body.long("kompaniya_id") && it.objectId == c.body.long("obyekt_id") }
        .map {
            mapOf("kalit" to "${it.tur}-${it.id}", "tur" to it.tur, "sarlavha" to "F2 akt ${it.raqam} (${it.oy})",
                "holat" to it.status, "summa" to data.sumPack(it)["qqs_bilan"], "parametrlar" to mapOf("akt_id" to it.id),
                "formatlar" to listOf("pdf", "xlsx"))
        })

    /** The document renderer's stand-in: a plain-text rendition of the act's rows, with the format's MIME. */
    private fun render(c: Call): Reply {
        val act = act(c)?.takeIf { it.companyId == c.body.long("kompaniya_id") } ?: return error(404, "AKT_NOT_FOUND")
        val format = c.body.str("format")
        val mime = mimes[format] ?: return error(422, "FORMAT_YOQ")
        if (act.rows.isEmpty()) return error(422, "QATOR_YOQ")
        val text = buildString {
            appendLine("F2 akt ${act.raqam} (${act.oy}), holat: ${act.status}")
            act.rows.forEach { appendLine("qator ${it.qatorId}: ${it.hajm} x ${it.narx ?: "narxsiz"}") }
            append("Jami (QQS bilan): ${data.sumPack(act)["qqs_bilan"]}")
        }
        return BytesReply(mime, "${act.raqam}.$format", text.toByteArray())
    }

    private fun stepOf(chain: Chain, c: Call) = chain.steps.firstOrNull { it.holat == "navbat" && it.userId == c.user.id }

    private fun chainRead(c: Call): Reply {
        val companyId = c.query["kompaniya_id"]?.toLongOrNull()
        return when (c.query["bolim"]) {
            "kiruvchi" -> ok("zanjirlar" to data.chains.filter { it.companyId == companyId && it.holat == "jarayonda" }
                .mapNotNull { chain ->
                    val step = stepOf(chain, c) ?: return@mapNotNull null
                    mapOf("id" to chain.id, "hujjat_turi" to chain.hujjatTuri, "sarlavha" to chain.sarlavha, "raund" to chain.raund,
                        "yaratildi" to chain.yaratildi, "muddat" to step.muddat, "rol" to step.rol, "egasi_nom" to chain.owner,
                        "kechikkan" to (step.muddat?.let { LocalDate.parse(it) < LocalDate.now() } ?: false))
                })
            "zanjir" -> {
                val chain = data.chains.firstOrNull { it.id == c.query["zanjir_id"]?.toLongOrNull() && it.companyId == companyId }
                    ?: return error(404, "ZANJIR_TOPILMADI")
                ok("zanjir" to mapOf("id" to chain.id, "hujjat_turi" to chain.hujjatTuri, "sarlavha" to chain.sarlavha,
                    "holat" to chain.holat, "raund" to chain.raund, "obyekt_id" to chain.objectId, "manba_jadval" to chain.manbaJadval,
                    "manba_id" to chain.manbaId, "yaratildi" to chain.yaratildi),
                    "qadamlar" to chain.steps.map {
                        mapOf("tartib" to it.tartib, "rol" to it.rol, "holat" to it.holat, "muddat" to it.muddat, "izoh" to it.izoh,
                            "men" to (it.userId == c.user.id))
                    })
            }
            "bildirishnomalar" -> {
                val mine = data.notifications.filter { it.userId == c.user.id }.sortedByDescending { it.id }
                val rows = mine.filter { c.query["oqilmagan"] != "1" || it.oqildi == null }
                    .take(c.query["limit"]?.toIntOrNull() ?: 100)
                ok("qatorlar" to rows.map {
                    mapOf("id" to it.id, "mavzu" to it.mavzu, "yaratildi" to it.yaratildi, "oqildi" to it.oqildi,
                        "parametrlar" to mapOf("zanjir_id" to it.zanjirId, "xat_id" to it.xatId))
                }, "oqilmagan" to mine.count { it.oqildi == null })
            }
            else -> error(400, "BOLIM")
        }
    }

    private fun chainAction(c: Call): Reply = when (c.body.str("amal")) {
        "zanjir_qaror" -> {
            val chain = data.chains.firstOrNull { it.id == c.body.long("zanjir_id") && it.companyId == c.body.long("kompaniya_id") }
            val step = chain?.takeIf { it.holat == "jarayonda" }?.let { stepOf(it, c) }
            when {
                chain == null -> error(404, "ZANJIR_TOPILMADI")
                step == null -> error(409, "NAVBAT_EMAS")
                // The step-up confirmation's stand-in: any non-blank signature passes.
                c.tasdiq == null -> error(403, "STEP_UP_KERAK", "usullar" to listOf("pin"))
                else -> decide(c, chain, step)
            }
        }
        "bildirishnoma_oqildi" -> {
            val ids = (c.body["idlar"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content?.toLongOrNull() }.orEmpty()
            data.notifications.filter { it.id in ids && it.userId == c.user.id && it.oqildi == null }.forEach { it.oqildi = now() }
            ok()
        }
        else -> error(400, "AMAL")
    }

    private fun decide(c: Call, chain: Chain, step: Step): Reply {
        step.izoh = c.body.str("izoh")
        val approve = when (c.body.str("qaror")) {
            "approve" -> true
            "reject" -> false
            else -> return error(422, "QAROR")
        }
        if (approve) {
            step.holat = "tasdiqlandi"
            val next = chain.steps.firstOrNull { it.holat == "kutmoqda" }
            if (next != null) next.holat = "navbat" else chain.holat = "tasdiqlandi"
        } else {
            step.holat = "rad_etildi"
            chain.holat = "rad_etildi"
        }
        val topic = if (approve) "hujjat.tasdiqlandi" else "hujjat.rad_etildi"
        data.notifications += Notification(data.nextId(), c.user.id, topic, now(), null, chain.id, null)
        return ok()
    }

    private fun evidence(c: Call): Reply = when (c.body.str("amal")) {
        "bogla" -> {
            val doc = data.documents.firstOrNull { it.id == c.body.long("document_id") && it.companyId == c.body.long("kompaniya_id") }
                ?: return error(404, "DOCUMENT_NOT_FOUND")
            val item = Evidence(data.nextId(), doc.id, doc.companyId, c.body.str("manba_turi").orEmpty(), null,
                c.body.str("sana").orEmpty(), c.body.str("izoh"))
            data.evidence += item
            ok("id" to item.id)
        }
        "yangila" -> {
            val item = data.evidence.firstOrNull { it.id == c.body.long("id") && it.companyId == c.body.long("kompaniya_id") }
                ?: return error(404, "DALIL_TOPILMADI")
            item.manbaTuri = c.body.str("manba_turi") ?: item.manbaTuri
            item.manbaId = c.body.long("manba_id")
            ok()
        }
        else -> error(400, "AMAL")
    }

    private fun agent(c: Call): Reply {
        val companyId = c.body.long("kompaniya_id")
        return when (c.body.str("amal")) {
            "kasb_savol" -> ask(c, companyId)
            "suhbat_sync" -> {
                val chats = data.chats.filter { it.companyId == companyId }.sortedByDescending { OffsetDateTime.parse(it.updated) }.take(20)
                val id = c.body.str("klient_id")
                val chat = chats.firstOrNull { it.id == id }
                val state = when {
                    id == null -> null
                    chat == null -> mapOf("id" to id, "holat" to "missing")
                    data.chatEtag(chat) == c.body.str("etag") -> mapOf("id" to id, "holat" to "same", "etag" to data.chatEtag(chat))
                    else -> mapOf("id" to id, "holat" to "changed", "etag" to data.chatEtag(chat), "qisqartma" to null,
                        "xabarlar" to chat.messages.map { mapOf("r" to it.first, "m" to it.second) }, "arxivlangan" to false,
                        "sarlavha" to chat.title)
                }
                ok("royxat" to chats.map { mapOf("id" to it.id, "sarlavha" to it.title, "yangilandi" to it.updated) }, "suhbat" to state)
            }
            "suhbat_mutate" -> mutate(c, companyId ?: return error(400, "KOMPANIYA"))
            else -> error(400, "AMAL")
        }
    }

    /** The language model's stand-in: the answer is built from the question and the context sent with it. */
    private fun ask(c: Call, companyId: Long?): Reply {
        val company = companyId?.let { data.companyOf(c.user, it) ?: return error(403, "AZO_EMAS") }
        if (company != null && company.budget <= 0) return JsonReply(402, json(mapOf("ok" to false, "xabar" to "Kompaniyaning AI byudjeti tugagan.")))
        company?.let { it.budget-- }
        val question = c.body.str("savol") ?: return error(422, "SAVOL")
        val objectName = data.objects.firstOrNull { it["id"] == c.body.long("obyekt_id") }?.get("nom")
        val turns = (c.body["tarix"] as? JsonArray)?.size ?: 0
        val answer = "«$question» bo'yicha javob" + (objectName?.let { ", obyekt: $it" } ?: "") + "; oldingi $turns ta xabar hisobga olindi."
        return ok("javob" to answer, "provider" to "local", "model" to "stub-local")
    }

    private fun mutate(c: Call, companyId: Long): Reply {
        val id = c.body.str("klient_id") ?: return error(400, "KLIENT_ID")
        val chat = data.chats.firstOrNull { it.id == id && it.companyId == companyId }
        val messages = (c.body["xabarlar"] as? JsonArray).orEmpty().mapNotNull { (it as? JsonObject)?.let { m -> m.str("r").orEmpty() to m.str("m").orEmpty() } }
        val action = c.body.str("harakat")
        if (action == "create") {
            if (chat != null) return error(409, "MAVJUD")
            val created = Chat(id, companyId, c.body.str("sarlavha") ?: return error(422, "SARLAVHA"), messages.toMutableList(), now())
            data.chats += created
            return ok("id" to id, "etag" to data.chatEtag(created))
        }
        if (chat == null) return error(404, "SUHBAT_YOQ")
        if (c.body.str("etag") != data.chatEtag(chat)) return error(409, "ETAG")
        return when (action) {
            "append" -> {
                chat.messages += messages
                chat.updated = now()
                ok("id" to id, "etag" to data.chatEtag(chat))
            }
            "delete" -> {
                data.chats -= chat
                ok("id" to id, "holat" to "missing")
            }
            else -> error(400, "HARAKAT")
        }
    }

    private fun fileJson(f: DiskFileData) = mapOf(
        "id" to f.id, "nom" to f.nom, "mime" to f.versions.last().mime, "bayt" to f.versions.last().bytes.size,
        "versiya" to f.versions.last().raqam, "yangilandi" to f.versions.last().yaratildi, "savatda" to f.savatda,
        "izohlar" to f.izohlar, "qulf_ism" to f.qulfIsm, "tizim_hujjat" to f.tizimHujjat, "manba_turi" to f.manbaTuri,
        "manba_id" to f.manbaId, "obyekt_id" to f.obyektId, "shartnoma_id" to f.shartnomaId, "hujjat_kalit" to f.hujjatKalit,
    )

    private fun disk(c: Call): Reply = when (c.query["amal"]) {
        "royxat" -> listing(c)
        "ulashilgan" -> ok("royxat" to data.shared.mapNotNull { s ->
            val f = data.files.firstOrNull { it.id == s.fileId } ?: return@mapNotNull null
            mapOf("turi" to s.turi, "id" to f.id, "nom" to f.nom, "mime" to f.versions.last().mime, "bergan" to s.bergan,
                "daraja" to s.daraja, "tugaydi" to s.tugaydi)
        })
        "versiyalar" -> {
            val f = data.files.firstOrNull { it.id == c.query["fayl_id"]?.toLongOrNull() } ?: return error(404, "FAYL_TOPILMADI")
            ok("versiyalar" to f.versions.map {
                mapOf("raqam" to it.raqam, "bayt" to it.bytes.size, "mime" to it.mime, "yaratildi" to it.yaratildi, "kim" to it.kim,
                    "joriy" to (it === f.versions.last()))
            })
        }
        else -> error(400, "AMAL")
    }

    /** A folder's listing in the user's own space or a company's (403 for a company the user is not in); `savat=1` lists the bin. */
    private fun listing(c: Call): Reply {
        val companyId = c.query["kompaniya_id"]?.toLongOrNull()
        if (companyId != null && data.companyOf(c.user, companyId) == null) return error(403, "AZO_EMAS")
        val folderId = c.query["papka_id"]?.toLongOrNull()
        val folder = folderId?.let { id -> data.folders.firstOrNull { it.id == id && it.companyId == companyId } ?: return error(404, "PAPKA_TOPILMADI") }
        val trash = c.query["savat"] == "1"
        val path = generateSequence(folder) { f -> data.folders.firstOrNull { it.id == f.parentId } }.toList().reversed()
        val folders = if (trash) emptyList() else data.folders.filter { it.companyId == companyId && it.parentId == folderId }
        val files = data.files.filter { it.companyId == companyId && (it.savatda != null) == trash && (trash || it.folderId == folderId) }
        return ok("daraja" to path.size, "kompaniya_id" to companyId, "shaxsiy" to (companyId == null),
            "yol" to path.map { mapOf("id" to it.id, "nom" to it.nom) },
            "papkalar" to folders.map { mapOf("id" to it.id, "nom" to it.nom, "tizim" to it.tizim) },
            "fayllar" to files.map(::fileJson))
    }

    private fun download(c: Call): Reply {
        val f = data.files.firstOrNull { it.id == c.query["id"]?.toLongOrNull() } ?: return error(404, "FAYL_TOPILMADI")
        val v = c.query["v"]?.toIntOrNull()
        val version = if (v == null) f.versions.last() else f.versions.firstOrNull { it.raqam == v } ?: return error(404, "VERSIYA_TOPILMADI")
        return BytesReply(version.mime, f.nom, version.bytes)
    }

    private fun now() = OffsetDateTime.now(ZoneOffset.ofHours(5)).truncatedTo(ChronoUnit.SECONDS).toString()
}
