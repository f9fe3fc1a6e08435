/*
 * Converts between the app's models and the server's JSON: builders assemble request bodies and
 * table queries, and parsers turn replies into rows, documents, profiles, stock lines and voice
 * steps. Parsers return null when the reply as a whole is rejected and drop single rows that lack
 * a usable id or name, so null and an empty list mean different things. parseSmetaPackage rebuilds
 * the row tree from parallel column arrays, emits it in depth-first order and rolls fact volumes
 * up into resources; filterNodesByQuery relies on that order to collapse or search it. toVoiceStep
 * maps an API result onto a VoiceStep for display.
 */
package uz.anncorp.smeta.model

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import uz.anncorp.smeta.core.data.ApiResult
import uz.anncorp.smeta.core.data.FaktResult
import uz.anncorp.smeta.core.data.ValueFormatter
import uz.anncorp.smeta.core.data.asDouble
import uz.anncorp.smeta.core.data.asJsonArray
import uz.anncorp.smeta.core.data.asJsonObject
import uz.anncorp.smeta.core.data.asString
import uz.anncorp.smeta.core.data.parseRowsResponse
import uz.anncorp.smeta.stock.buildAnalysisRequest
import uz.anncorp.smeta.stock.buildConfirmRequest
import uz.anncorp.smeta.stock.buildMovementRequest
import uz.anncorp.smeta.stock.MovementType
import uz.anncorp.smeta.stock.formatNumber

internal fun readString(obj: JsonObject, key: String): String? = obj[key].asString()

internal fun readDouble(obj: JsonObject, key: String): Double? = obj[key].asDouble()

/**
 * The value goes through Double, so 3.9 becomes 3.
 */
internal fun readLong(obj: JsonObject, key: String): Long? = obj[key].asDouble()?.toLong()

/**
 * Objects, arrays and null give null.
 */
internal fun readBoolean(obj: JsonObject, key: String): Boolean? =
    (obj[key] as? JsonPrimitive)?.booleanOrNull

/**
 * Javobdagi "qatorlar" massivini obyektlar ro'yxatiga ayiradi.
 * "natija" obyekti bo'lsa, qatorlar o'shandan, bo'lmasa to'g'ridan-to'g'ri javobdan olinadi.
 */
internal fun parseRowObjects(element: JsonElement?): List<JsonObject>? {
    // A body that is not a JSON object gives null.
    val obj = asJsonObject(element) ?: return null
    // Only an explicit `"ok": false` rejects the response; a missing "ok" is accepted.
    if (readBoolean(obj, "ok") == false) return null
    val inner = asJsonObject(obj["natija"])
    // A nested "natija" can reject the response on its own. When it is present, rows are read only
    // from it.
    if (inner != null && readBoolean(inner, "ok") == false) return null
    // E.g. {"qatorlar":[...]} reads rows from the top, while {"natija":{"qatorlar":[...]}} reads
    // only the nested ones and ignores a top-level qatorlar beside natija; non-object entries are
    // dropped.
    val container = inner ?: obj
    // Missing "qatorlar" gives null, not an empty list.
    return container["qatorlar"]?.asJsonArray()?.mapNotNull { asJsonObject(it) }
}

/**
 * Rejection of the reply is left to parseRowsResponse; each kept row becomes an Obj.
 */
internal fun parseItems(element: JsonElement?): List<Obj>? {
    val response = parseRowsResponse(element) ?: return null
    val rows = response.rows

    // Rows without an id are dropped; a missing name becomes "".
    return rows.mapNotNull { row ->
        val id = readLong(row, "id") ?: return@mapNotNull null
        // qator_soni and narxsiz are truncated to Int, and tur, both counts and jami stay null
        // when absent.
        Obj(
            id = id,
            nom = readString(row, "nom").orEmpty(),
            tur = readString(row, "tur"),
            rows = readDouble(row, "qator_soni")?.toInt(),
            unpriced = readDouble(row, "narxsiz")?.toInt(),
            total = readDouble(row, "jami"),
        )
    }
}

/** t2_akt_qator uchun filter so'rovi tanasi. */
internal fun buildRowsQuery(actId: Long): JsonObject {
    // The filter compares akt_id for equality, so actId 7 sends "akt_id=eq.7"; rows are asked for
    // in ascending id order, capped by the limit value.
    return buildJsonObject {
        put("jadval", "t2_akt_qator")
        put("filtr", "akt_id=eq.$actId")
        put("ustunlar", "id,akt_id,qator_id,hajm,narx,summa")
        put("tartib", "id.asc")
        put("limit", 20000)
    }
}

/** Akt qatorlari -> [nodes] dagi nomi/kod bilan boyitilgan [ActRow]. */
internal fun parseRowEntries(element: JsonElement?, nodes: Map<Long, StockNode>): List<ActRow>? {
    // As in parseItems, rejection is left to parseRowsResponse, and null from it makes the whole
    // result null.
    val response = parseRowsResponse(element) ?: return null
    val rows = response.rows
    return rows.mapNotNull { row ->
        val qatorId = readLong(row, "qator_id") ?: return@mapNotNull null
        // A row whose qator_id has no node keeps its volumes, and its name is shown as "#" plus
        // the id.
        val node = nodes[qatorId]
        // code and unit stay null without a node; volume, price and sum are always read from the
        // row itself.
        ActRow(
            qatorId = qatorId,
            kod = node?.code,
            nom = node?.name ?: "#$qatorId",
            birlik = node?.unit,
            hajm = readDouble(row, "hajm"),
            narx = readDouble(row, "narx"),
            summa = readDouble(row, "summa"),
        )
    }
}

/** t2_akt ro'yxati uchun so'rov tanasi (obyekt bo'yicha, faqat fakt tur). */
internal fun buildActsQuery(objectId: Long): JsonObject {
    // objectId 5 sends "obyekt_id=eq.5&tur=eq.fakt"; descending id order puts the highest ids
    // first.
    return buildJsonObject {
        put("jadval", "t2_akt")
        put("filtr", "obyekt_id=eq.$objectId&tur=eq.fakt")
        put("ustunlar", "id,raqam,oy,lifecycle_status,hujjat_jami")
        put("tartib", "id.desc")
        put("limit", 2000)
    }
}

/** Aktlar -> [FaktDoc] ro'yxati. */
internal fun parseActs(element: JsonElement?): List<FaktDoc>? {
    val response = parseRowsResponse(element) ?: return null
    val rows = response.rows
    return rows.mapNotNull { row ->
        val id = readLong(row, "id") ?: return@mapNotNull null
        // Acts without an id are dropped; number, month, status and total stay null when absent.
        FaktDoc(
            id = id,
            raqam = readString(row, "raqam"),
            oy = readString(row, "oy"),
            status = readString(row, "lifecycle_status"),
            jami = readDouble(row, "hujjat_jami"),
        )
    }
}

/** Natijani ekranga chiqadigan qisqa satrlarga aylantiradi. */
internal fun formatSummaryLines(result: FaktResult): List<String> {
    // Overrun lines come first, one per entry in result.over, in that list's order.
    val lines = mutableListOf<String>()
    // Example line: "name: 100 + 20 > 110". A missing value is shown as "—".
    result.over.forEach { ov ->
        lines.add(
            "${ov.nom}: ${ov.bor?.let { ValueFormatter.formatNumber(it) } ?: "—"} + ${ov.qoshilmoqda?.let { ValueFormatter.formatNumber(it) } ?: "—"} > ${
                ov.chegara?.let { ValueFormatter.formatNumber(it) } ?: "—"
            }"
        )
    }
    // The unpriced-row line is added last and only for a positive count, so a result with no
    // overruns and no unpriced rows gives an empty list.
    if (result.unpricedCount > 0) lines.add("${result.unpricedCount} ta qator narxsiz")
    return lines
}

/** `t2-paket/1` formatidagi javobni [Packet] ga aylantiradi.
 *  `q` — qatorlarning parallel ustunlari, `h` — fakt/f2 hajm va summalari,
 *  `lugat` — tur/kod/nom/birlik lug'atlari (qatorda ularning indeksi turadi).
 *  Qatorlar ota/farzand daraxti tartibida qaytadi. */
internal fun parseSmetaPackage(element: JsonElement?): Packet? {
    // Every check up to the dictionaries returns null, so one missing required field rejects the
    // whole packet.
    val obj = asJsonObject(element) ?: return null
    // Any other format tag rejects the packet, because the column layout is tied to this version.
    if (obj["format"].asString() != "t2-paket/1") return null
    val obyektId = obj["obyekt_id"].asDouble()?.toLong() ?: return null
    // soni sets n, the length every column must have; with n of 0 all columns must be empty and
    // the packet has no nodes.
    val n = obj["soni"].asDouble()?.toInt() ?: return null
    val q = asJsonObject(obj["q"]) ?: return null
    val h = asJsonObject(obj["h"]) ?: return null
    // The lugat object must exist, but each dictionary inside it is optional.
    val lugat = asJsonObject(obj["lugat"]) ?: return null

    // Parallel massivlar uzunligi soni ga teng — shunda indeks bilan ishlash xavfsiz.
    val qId = q["id"].asJsonArray() ?: return null
    if (qId.size != n) return null
    // Each required column must have exactly n entries, or the whole packet is rejected. This
    // keeps every later `[i]` in range.
    val qTur = readSizedArray(n, q, "tur") ?: return null
    val qKod = readSizedArray(n, q, "kod") ?: return null
    val qNom = readSizedArray(n, q, "nom") ?: return null
    val qBirlik = readSizedArray(n, q, "birlik") ?: return null
    val qHajm = readSizedArray(n, q, "hajm") ?: return null
    val qNarx = readSizedArray(n, q, "narx") ?: return null
    val qSumma = readSizedArray(n, q, "summa") ?: return null
    val hFaktHajm = readSizedArray(n, h, "fakt_hajm") ?: return null
    val hFaktSumma = readSizedArray(n, h, "fakt_summa") ?: return null
    val hF2Hajm = readSizedArray(n, h, "f2_hajm") ?: return null
    val hF2Summa = readSizedArray(n, h, "f2_summa") ?: return null

    // A missing dictionary gives an empty list, so every lookup into it is null; tur and name then
    // become empty strings while code and unit stay null.
    val lTur = readStringList(lugat, "tur")
    val lKod = readStringList(lugat, "kod")
    val lNom = readStringList(lugat, "nom")
    val lBirlik = readStringList(lugat, "birlik")
    // smeta_hajm, when present, is an object keyed by the row id as a string, so {"15": 2.5}
    // overrides the amount of the row with id 15.
    val hajm = asJsonObject(h["smeta_hajm"])
    // These two are optional. If either is missing or has the wrong length, every row is a root,
    // or rows keep index order.
    val otaId = readSizedArray(n, q, "ota_id")
    val tartib = readSizedArray(n, q, "tartib")

    // q qatorlari ota/farzand daraxtiga tartiblanadi.
    val idxById = HashMap<Long, Int>(n * 2)
    // With duplicate ids the last index wins. Rows whose id cannot be read are left out, so their
    // children become roots.
    for (i in 0 until n) qId[i].asDouble()?.toLong()?.let { idxById[it] = i }
    // children maps a parent's column index to its children's column indices; roots collects rows
    // with no usable parent.
    val children = HashMap<Int, MutableList<Int>>()
    val roots = ArrayList<Int>()
    for (i in 0 until n) {
        // Parent ids are turned into column indices through idxById, so the tree is built on
        // positions, not ids.
        val parent = otaId?.get(i)?.asDouble()?.let { idxById[it.toLong()] }
        // A parent id that matches no row, or a row that is its own parent, makes the row a root.
        if (parent == null || parent == i) roots.add(i) else children.getOrPut(parent) { ArrayList() }.add(i)
    }
    // "tartib" bo'yicha (bo'lmasa indeks bo'yicha), teng bo'lsa id bo'yicha.
    val byOrder = Comparator<Int> { a, b ->
        val ta = tartib?.get(a).asDouble() ?: a.toDouble()
        val tb = tartib?.get(b).asDouble() ?: b.toDouble()
        val c = ta.compareTo(tb)
        // E.g. rows 0 and 1 both with tartib 2 and ids 9 and 4 compare 9.0 with 4.0, so row 1
        // comes first.
        if (c != 0) c else (qId[a].asDouble() ?: 0.0).compareTo(qId[b].asDouble() ?: 0.0)
    }
    // Sorting uses "tartib" when present, otherwise the row index. Ties are broken by id, and an
    // unreadable id counts as 0.0.
    roots.sortWith(byOrder)
    children.values.forEach { it.sortWith(byOrder) }

    // depth, visited and ordered are indexed by column position and shared by every build call, so
    // a row reached from one root is never emitted again from another.
    val depth = IntArray(n)
    val visited = BooleanArray(n)
    val ordered = ArrayList<Int>(n)
    // build walks one subtree depth-first with an explicit stack, so a deep tree does not grow the
    // call stack.
    fun build(start: Int) {
        // A root always sits at depth 0.
        val stack = ArrayDeque<Int>().apply { addLast(start); depth[start] = 0 }
        while (stack.isNotEmpty()) {
            // removeLast makes the deque a stack: the last pushed child is taken first.
            val i = stack.removeLast()
            // Stops an index from being emitted twice if it was pushed more than once.
            if (visited[i]) continue
            visited[i] = true
            // ordered receives rows in pre-order, each parent before all of its descendants.
            ordered.add(i)
            // Children are pushed in reverse so the stack pops them in comparator order. Setting
            // depth at push time gives each child its parent's depth plus one.
            children[i]?.asReversed()?.forEach { c ->
                if (!visited[c]) { depth[c] = depth[i] + 1; stack.addLast(c) }
            }
        }
    }
    // Rows in a parent cycle are never reached from a root. The loop after this appends them in
    // index order with depth 0.
    roots.forEach { build(it) }
    // Siklli/yetim ota ichida qolgan qatorlar ham yuklanadi.
    for (i in 0 until n) if (!visited[i]) { visited[i] = true; ordered.add(i) }

    // The return here leaves parseSmetaPackage, not the lambda, so one row whose id cannot be read
    // rejects the whole packet.
    val nodes = ordered.map { i ->
        val id = qId[i].asDouble()?.toLong() ?: return null
        // parentId is kept only when it names a loaded row other than itself. A per-id
        // "smeta_hajm" value overrides the column's hajm. Missing fakt and f2 values become 0.0.
        StockNode(
            id = id,
            parentId = otaId?.get(i)?.asDouble()?.toLong()?.takeIf { it in idxById && it != id },
            depth = depth[i],
            tur = lookupByIndex(lTur, qTur[i]).orEmpty(),
            code = lookupByIndex(lKod, qKod[i]),
            name = lookupByIndex(lNom, qNom[i]).orEmpty(),
            unit = lookupByIndex(lBirlik, qBirlik[i]),
            amount = hajm?.get(id.toString()).asDouble() ?: qHajm[i].asDouble(),
            price = qNarx[i].asDouble(),
            summa = qSumma[i].asDouble(),
            faktHajm = hFaktHajm[i].asDouble() ?: 0.0,
            faktSumma = hFaktSumma[i].asDouble() ?: 0.0,
            f2Hajm = hF2Hajm[i].asDouble() ?: 0.0,
            f2Summa = hF2Summa[i].asDouble() ?: 0.0,
            hasChildren = children.containsKey(i),
        )
    }

    // Teskari tartibda yurib, qiymatlar ota qatorlarga yig'iladi.
    val idById = HashMap<Long, Int>(nodes.size * 2)
    // idById maps an id to its position in nodes, which is the depth-first order, not the column
    // order used by idxById.
    for ((i, nd) in nodes.withIndex()) idById[nd.id] = i
    // subFakt holds the running fact-volume sum for each node position, starting at 0.0.
    val subFakt = DoubleArray(nodes.size)
    val subFaktAdded = BooleanArray(nodes.size) // yig'indiga biror qiymat qo'shildimi
    // The walk runs backwards over the depth-first order. Children always come after their parent,
    // so a parent sees fully summed subtrees. For example, a resource with section children whose
    // faktHajmRoll values are 2.0 and 3.0 ends with roll 5.0.
    for (i in nodes.indices.reversed()) {
        val nd = nodes[i]
        // A section adds its own faktHajm to its slot and is marked as added even when that volume
        // is 0.0.
        if (nd.isSection) {
            nd.faktHajm.let { subFakt[i] += it; subFaktAdded[i] = true }
        }
        // A row with no parentId is a root and passes nothing up.
        val p = nd.parentId?.let { idById[it] }
        // Sums only climb into non-section parents. A section always passes its value up, even
        // when that value is 0. Any other row passes up only when something was added beneath it.
        if (p != null && !nodes[p].isSection && (nd.isSection || subFaktAdded[i])) {
            // Adding each child once into its direct parent is enough, because the parent's own
            // turn comes later in the reversed walk and passes the total further up.
            subFakt[p] += subFakt[i]; subFaktAdded[p] = subFaktAdded[p] || subFaktAdded[i]
        }
    }
    // This pass runs only after every sum is complete, so each roll is written once.
    for ((i, nd) in nodes.withIndex()) {
        // Only resources take the sum, and only when a value was actually added, so a resource
        // with no contributing descendants keeps its own roll.
        if (nd.isResource && subFaktAdded[i]) nd.roll = subFakt[i]
    }
    // Packet keeps the nodes in depth-first order, with depth and hasChildren ready for
    // filterNodesByQuery.
    return Packet(obyektId, nodes)
}

/** Bo'sh so'rovda yopiq qatorlarning avlodlari yashiriladi; aks holda kodi yoki
 *  nomi mos qatorlar va ularning otalari qoldiriladi. */
internal fun filterNodesByQuery(
    nodes: List<StockNode>,
    expanded: Set<Long>,
    rawQuery: String,
): List<StockNode> {
    // Surrounding whitespace is ignored, so a query of only spaces counts as empty.
    val query = rawQuery.trim()
    if (query.isEmpty()) {
        val result = ArrayList<StockNode>()
        // Int.MAX_VALUE means nothing is hidden; no depth can exceed it.
        var hideAtOrDeeper = Int.MAX_VALUE
        for (node in nodes) {
            // This depends on depth-first order. After a collapsed node at depth 1, rows at depth
            // 2 and deeper are hidden until a row at depth 1 or shallower appears.
            if (node.depth > hideAtOrDeeper) continue
            hideAtOrDeeper = Int.MAX_VALUE
            result.add(node)
            // expanded holds the ids of open rows. E.g. A (depth 0, collapsed), B (1), C (2), D
            // (0) keeps A and D, while B and C are skipped because their depth exceeds 0.
            if (node.hasChildren && node.id !in expanded) hideAtOrDeeper = node.depth
        }
        return result
    }
    // byId maps a node id to its list position for the ancestor climb.
    val byId = HashMap<Long, Int>(nodes.size * 2)
    for (i in nodes.indices) byId[nodes[i].id] = i
    val keep = BooleanArray(nodes.size)
    for (index in nodes.indices) {
        // A row already kept as an ancestor skips the match test; its ancestors are already
        // marked.
        if (keep[index]) continue
        val node = nodes[index]
        // Code and name are matched as case-insensitive substrings; a null code never matches a
        // non-empty query.
        val matches = node.code.orEmpty().contains(query, ignoreCase = true) ||
            node.name.contains(query, ignoreCase = true)
        if (!matches) continue
        keep[index] = true
        // The climb follows parentId through byId, so a parent id that names no node ends it.
        var parent = node.parentId?.let { byId[it] }
        var guard = 0
        // Climbing stops at an ancestor that is already kept, because its chain was marked then.
        // This also ends parent cycles. The guard caps the climb at 64 ancestors.
        while (parent != null && !keep[parent] && guard++ < 64) {
            keep[parent] = true
            parent = nodes[parent].parentId?.let { byId[it] }
        }
    }
    // filterIndexed keeps the original order, so kept ancestors still come before their matching
    // descendants.
    return nodes.filterIndexed { i, _ -> keep[i] }
}

/** Hujjatlar ro'yxati yo'li. */
fun buildDocumentsListPath(companyId: Long, objectId: Long) =
    "/api/hujjat-royxat?kompaniya_id=$companyId&obyekt_id=$objectId&limit=300"

/** Bitta hujjat yo'li. */
fun buildDocumentPath(id: Long) = "/api/hujjat-ol?id=$id"

internal fun parseDocuments(element: JsonElement?): List<DocRow>? {
    val root = asJsonObject(element) ?: return null
    // Unlike the row parsers, this requires `"ok": true`, so a missing "ok" also gives null.
    if (readBoolean(root, "ok") != true) return null
    // A missing documents array gives null, while non-object entries are dropped.
    return root["documents"]?.asJsonArray()?.mapNotNull { el ->
        val d = asJsonObject(el) ?: return@mapNotNull null
        // The id is read as a string. Rows whose id is absent or not a whole number are dropped.
        val id = readString(d, "id")?.toLongOrNull() ?: return@mapNotNull null
        // A blank filename becomes "hujjat-<id>", e.g. "hujjat-42"; a missing mime becomes
        // application/octet-stream, a missing size 0, and ready is true only for canonicalStatus
        // exactly "READY".
        DocRow(
            id = id,
            name = readString(d, "filename")?.takeIf { it.isNotBlank() } ?: "hujjat-$id",
            type = readString(d, "type").orEmpty(),
            mime = readString(d, "mime") ?: "application/octet-stream",
            size = readDouble(d, "size")?.toLong() ?: 0L,
            updated = readString(d, "updatedAt").orEmpty(),
            ready = readString(d, "canonicalStatus") == "READY",
        )
    }
}

internal fun parseProfile(element: JsonElement?): Profile? {
    val obj = asJsonObject(element)
    // No ok flag is checked; any object holding a profil object parses, and anything else gives
    // null.
    val p = asJsonObject(obj?.get("profil")) ?: return null
    // email falls back to login and then to an empty string, so it is never null; telefon and til
    // stay null when absent.
    return Profile(
        ism = readString(p, "ism").orEmpty(),
        email = readString(p, "email") ?: readString(p, "login").orEmpty(),
        telefon = readString(p, "telefon"),
        til = readString(p, "til"),
    )
}

/** "Mening profilim" yangilash tanasi; faqat berilgan maydonlar yoziladi. */
internal fun buildProfileUpdate(ism: String?, telefon: String?, til: String?): JsonObject {
    return buildJsonObject {
        // amal is always written, so a call with every argument null still yields a body holding
        // amal alone.
        put("amal", "yangila")
        // Only the name is trimmed. An empty string is still written, because only null is
        // skipped.
        if (ism != null) put("ism", ism.trim())
        if (telefon != null) put("telefon", telefon)
        if (til != null) put("til", til)
    }
}

internal fun buildRequest(
    action: String,
    companyId: Long,
    warehouseId: Long,
    fill: JsonObjectBuilder.() -> Unit,
): JsonObject = buildJsonObject {
    // The three common keys are written in this fixed order before the caller's fields.
    put("amal", action)
    put("kompaniya_id", companyId)
    put("sklad_id", warehouseId)
    // fill runs last, so it can replace amal, kompaniya_id or sklad_id.
    fill()
}

internal fun buildOperationBody(
    companyId: Long,
    warehouseId: Long,
    action: String,
    choice: JsonObject? = null,
): JsonObject = buildJsonObject {
    // The analysis request is copied entry by entry into this builder so that tanlov can be set on
    // the copy.
    buildAnalysisRequest(companyId, warehouseId, action, "uzb")
        .forEach { (key, value) -> put(key, value) }
    // An empty choice is treated as absent. When given, it replaces any "tanlov" the builder
    // produced.
    if (choice != null && choice.isNotEmpty()) put("tanlov", choice)
}

/** Kirim yoki chiqim operatsiyasi tanasi: "chiqim"/"rasxod" chiqim, qolgani kirim. */
internal fun buildOperation(
    companyId: Long,
    warehouseId: Long,
    operatsiya: String,
    materialNom: String,
    kontragentId: String,
    qty: Double,
    obyektNom: String,
    obyektId: String,
): JsonObject = buildMovementRequest(
    kompaniyaId = companyId,
    skladId = warehouseId,
    type = if (operatsiya == "chiqim" || operatsiya == "rasxod") {
        // The match is exact and case-sensitive; "Chiqim" would be a receipt.
        MovementType.ISSUE
    } else {
        // Any other operatsiya, including "" or "kirim", gives RECEIVE; unit and note are always
        // sent as empty strings, and kontragentId goes out as kontragent.
        MovementType.RECEIVE
    },
    nomi = materialNom,
    kontragent = kontragentId,
    miqdor = qty,
    obyekt = obyektNom,
    birlik = "",
    izoh = "",
)

/**
 * Passes the same three arguments straight to buildConfirmRequest.
 */
internal fun buildSimpleOperation(companyId: Long, warehouseId: Long, action: String): JsonObject =
    buildConfirmRequest(companyId, warehouseId, action)

internal fun ApiResult.toVoiceStep(): VoiceStep {
    // This local body shadows the result's own property and is null unless the response carries a
    // JSON object.
    val body = asJsonObject(body)

    // A network error wins over every other check, whatever status or body came with it.
    if (isNetworkError) {
        return VoiceStep.Fail("Oflayn: yozib bo'lmaydi, tarmoqqa ulanib qayta urinib ko'ring")
    }
    if (status == 402) {
        // The message comes from xabar, then error, then a fixed text when neither is a string.
        return VoiceStep.Fail(body?.let { readString(it, "xabar") } ?: body?.let { readString(it, "error") } ?: "Token yetarli emas")
    }
    if (status == 403) {
        // 403 always gives the same fixed text; the body is not read.
        return VoiceStep.Fail("Bu ombor uchun ruxsat yo'q")
    }
    // Order matters: network errors, 402 and 403 are reported before the body is examined.
    if (!isSuccess && body == null) {
        // E.g. status 500 with no object body and no code gives "Xato HTTP 500".
        return VoiceStep.Fail(code ?: "Xato HTTP $status")
    }
    // Reached only with a success status and no object body.
    if (body == null) return VoiceStep.Fail("Server javobi noto'g'ri")
    // Only an explicit ok false fails here, with xabar, error and code tried in that order; a
    // missing ok continues to the holat switch.
    if (readBoolean(body, "ok") == false) {
        return VoiceStep.Fail(readString(body, "xabar") ?: readString(body, "error") ?: readString(body, "code") ?: "Xato")
    }
    // matn, when not blank, is passed as heard to the Ask and Preview steps.
    val message = readString(body, "matn")?.takeIf(String::isNotBlank)
    // Variants without a tanlov object are dropped, a blank or missing yorliq becomes "Tanlash",
    // and a missing array gives an empty list.
    val variants: List<VoiceStep.Variant> = body["variantlar"]?.asJsonArray()
        ?.mapNotNull { entry ->
            val item = asJsonObject(entry) ?: return@mapNotNull null
            val tanlov = asJsonObject(item["tanlov"]) ?: return@mapNotNull null
            VoiceStep.Variant(readString(item, "yorliq").orEmpty().ifBlank { "Tanlash" }, tanlov)
        }
        .orEmpty()

    // A non-success status with a JSON body reaches this point and is read by "holat" like a
    // success.
    return when (readString(body, "holat")) {
        "savol", "toldirish_kerak" -> VoiceStep.Ask(
            question = readString(body, "savol")?.takeIf(String::isNotBlank)
                ?: "Aniqroq yozing: nima, qancha, kirimmi yoki chiqimmi?",
            variants = variants,
            heard = message,
        )

        "tushunilmadi" -> VoiceStep.Ask(
            question = readString(body, "savol")?.takeIf(String::isNotBlank)
                ?: "Tushunmadim. Masalan: «sement 10 qop keldi»",
            variants = variants,
            heard = message,
        )

        "tasdiq_kerak" -> {
            // A confirmation without a preview object or a non-blank token cannot be confirmed, so
            // it fails.
            val preview = asJsonObject(body["preview"])
                ?: return VoiceStep.Fail("Server javobi noto'g'ri")
            // A blank token counts as missing, and a missing preview is reported before the token
            // is looked at.
            val token = readString(body, "token")?.takeIf(String::isNotBlank)
                ?: return VoiceStep.Fail("Server javobi noto'g'ri")
            // "tur" wins over "amal", and both are lowercased. narx_sorov counts as set when it is
            // the string "true" or the boolean true.
            VoiceStep.Preview(
                token = token,
                amal = readString(preview, "tur")?.lowercase()
                    ?: readString(preview, "amal")?.lowercase().orEmpty(),
                item = readString(preview, "nomi").orEmpty(),
                unit = readString(preview, "birligi").orEmpty(),
                qty = readDouble(preview, "miqdor"),
                warehouse = readString(preview, "kontragent").orEmpty(),
                obyekt = readString(preview, "obyekt").orEmpty(),
                paymentLabel = readString(preview, "izoh").orEmpty(),
                warnings = parseStringList(preview["ogohlantirish"]),
                needPrice = readString(preview, "narx_sorov") == "true" || readBoolean(preview, "narx_sorov") == true,
                fromQty = readDouble(preview, "qoldiq_hozir"),
                afterQty = readDouble(preview, "qoldiq_keyin"),
                heard = message,
            )
        }

        "hisobot" -> VoiceStep.Info(
            title = "Hisobot",
            lines = summarizeTotals(asJsonObject(body["hisobot"])),
        )

        "qoldiq_yetmaydi" -> VoiceStep.Fail("Omborda yetarli qoldiq yo'q")

        "javob" -> {
            // Nomzodlar bo'lmasa material, u ham bo'lmasa "Topilmadi".
            val candidates = (body["nomzodlar"].asJsonArray() ?: emptyList()).mapNotNull { entry ->
                val item = asJsonObject(entry) ?: return@mapNotNull null
                // Candidates without a name are skipped. The material line is kept even with an
                // empty name.
                val name = readString(item, "nomi")?.takeIf(String::isNotBlank) ?: return@mapNotNull null
                "$name: ${formatQuantity(readDouble(item, "qoldiq"))} ${readString(item, "birligi").orEmpty()}".trim()
            }
            // The material line is built only when material is an object; trim drops the trailing
            // space when no unit is given, so name "sement" with a null qoldiq and no unit gives
            // "sement: —".
            val material = asJsonObject(body["material"])?.let { item ->
                "${readString(item, "nomi").orEmpty()}: ${formatQuantity(readDouble(item, "qoldiq"))} ${readString(item, "birligi").orEmpty()}".trim()
            }
            // The date, when given, is added to the title in parentheses.
            val date = readString(body, "sana")?.let { " ($it)" } ?: ""
            // A sana of "X" makes the title "Qoldiq (X)"; without sana it is just "Qoldiq".
            VoiceStep.Info(
                title = "Qoldiq$date",
                lines = candidates.ifEmpty { listOfNotNull(material) }.ifEmpty { listOf("Topilmadi") },
            )
        }

        "sana_kelajakda" -> VoiceStep.Fail("Sana kelajakda bo'lishi mumkin emas")

        else -> VoiceStep.Fail(readString(body, "xabar") ?: "Tushunilmadi")
    }
}

/**
 * A missing or non-array element gives an empty list.
 */
private fun parseStringList(element: JsonElement?): List<String> {
    val array = element.asJsonArray() ?: return emptyList()
    // Entries are trimmed, and empty or non-primitive ones are dropped.
    return array.mapNotNull { (it as? JsonPrimitive)?.content?.trim()?.takeIf(String::isNotEmpty) }
}

/**
 * A null quantity shows as an em dash; other values go through the same stock formatNumber that
 * ValueFormatter wraps, with its default decimals.
 */
internal fun formatQuantity(value: Double?): String =
    if (value == null) "—" else formatNumber(value)

internal fun summarizeTotals(report: JsonObject?): List<String> {
    // Without a jami object no lines are produced at all, not even the period line.
    val jami = asJsonObject(report?.get("jami")) ?: return emptyList()
    val davr = asJsonObject(report?.get("davr"))
    // Entries of birliklar that are not objects are ignored; a missing array makes every unit list
    // show "—".
    val birliklar = (jami["birliklar"].asJsonArray() ?: emptyList()).mapNotNull { asJsonObject(it) }

    val result = mutableListOf<String>()
    // A missing bound shows as "…", for example "Davr: … — …".
    result.add("Davr: ${davr?.let { readString(it, "dan") } ?: "…"} — ${davr?.let { readString(it, "gacha") } ?: "…"}")
    // Counts are truncated to whole numbers and a missing count shows 0, e.g. kirim_soni 3 with no
    // unit having a positive kirim gives "Kirim: 3 ta, —".
    result.add("Kirim: ${(readDouble(jami, "kirim_soni") ?: 0.0).toLong()} ta, ${joinUnitAmounts(birliklar, "kirim")}")

    // The sum line appears only for a positive total. The VAT-inclusive figure may still show "—".
    readDouble(jami, "kirim_summa")
        ?.takeIf { it > 0 }
        ?.let { summa ->
            val qqs = formatMoney(readDouble(jami, "kirim_summa_qqs"))
            result.add("Kirim summasi: QQS siz ${formatMoney(summa)}, QQS bilan $qqs")
        }

    // The unpriced-receipt line appears only for a positive count.
    readDouble(jami, "narxsiz_soni")
        ?.takeIf { it > 0 }
        ?.let { count ->
            result.add("Narxsiz kirim: ${count.toLong()} ta (jamiga kirmaydi)")
        }

    result.add("Chiqim: ${(readDouble(jami, "chiqim_soni") ?: 0.0).toLong()} ta, ${joinUnitAmounts(birliklar, "chiqim")}")
    // Lines always come in this order: period, receipts, receipt sum, unpriced receipts, issues.
    return result
}

/**
 * Returns the movement rows together with the totals lines built from the same reply's davr and
 * jami.
 */
internal fun parseJournal(element: JsonElement?): Pair<List<MoveRow>, List<String>>? {
    val obj = asJsonObject(element) ?: return null
    // As in parseRowObjects, only an explicit ok false rejects.
    if (readBoolean(obj, "ok") == false) return null
    // A missing qatorlar array rejects the whole reply, so no totals are returned either.
    val moves = obj["qatorlar"]?.asJsonArray()?.mapNotNull { el ->
        val d = asJsonObject(el) ?: return@mapNotNull null
        // Only "prixod" maps to Kirim; any other value, including a missing one, is Chiqim.
        MoveRow(
            sana = readString(d, "sana").orEmpty(),
            op = if (readString(d, "operatsiya") == "prixod") "Kirim" else "Chiqim",
            nomi = readString(d, "nomi").orEmpty(),
            birligi = readString(d, "birligi").orEmpty(),
            miqdor = readDouble(d, "obyomi"),
            kontragent = readString(d, "kontragent"),
            obyekt = readString(d, "obyekt"),
            narx = readDouble(d, "narx"),
            summa = readDouble(d, "summa"),
            summaQqs = readDouble(d, "summa_qqs"),
        )
    } ?: return null
    // Missing "davr" or "jami" become empty objects, so the totals lines are still produced, with
    // zero counts.
    val davr = summarizeTotals(buildJsonObject {
        put("davr", obj["davr"] ?: JsonObject(emptyMap()))
        // A jami that is present but not an object gives no totals lines, since summarizeTotals
        // needs an object there.
        put("jami", obj["jami"] ?: JsonObject(emptyMap()))
    })
    // The first element is the moves list, the second the summary lines.
    return moves to davr
}

/** Ombor qoldiqlari; nomsiz qatorlar tashlab yuboriladi. */
internal fun parseStockBalances(element: JsonElement?): List<StockLine>? {
    // Rows come through parseRowObjects, so a nested natija and its ok flag are honoured.
    return parseRowObjects(element)?.mapNotNull { row ->
        val nomi = readString(row, "nomi")?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
        // Only the name is required; unit defaults to an empty string and the quantities and last
        // date stay null.
        StockLine(
            nomi = nomi,
            birligi = readString(row, "birligi").orEmpty(),
            qoldiq = readDouble(row, "qoldiq"),
            kirim = readDouble(row, "kirim"),
            chiqim = readDouble(row, "chiqim"),
            oxirgi = readString(row, "oxirgi_sana"),
        )
    }
}

/**
 * Money shows at most two decimal places; null gives an em dash.
 */
internal fun formatMoney(value: Double?): String =
    if (value == null) "—" else ValueFormatter.formatNumber(value, 2)

/**
 * Null when the key is missing or its length differs from size.
 */
private fun readSizedArray(size: Int, obj: JsonObject, key: String): JsonArray? =
    obj[key].asJsonArray()?.takeIf { it.size == size }

/**
 * Null entries become "" rather than being dropped, so dictionary positions stay aligned with the
 * indices stored in rows.
 */
private fun readStringList(obj: JsonObject, key: String): List<String> =
    obj[key].asJsonArray()?.map { it.asString().orEmpty() } ?: emptyList()

/** Element son bo'lsa, lug'atdan shu indeksdagi qiymat. */
private fun lookupByIndex(values: List<String>, element: JsonElement): String? =
    element.asDouble()?.toInt()?.let { values.getOrNull(it) }

/** Musbat qiymatli birliklar "miqdor birlik" ko'rinishida, vergul bilan. */
private fun joinUnitAmounts(rows: List<JsonObject>, key: String): String =
    rows.mapNotNull { item ->
        val value = readDouble(item, key)?.takeIf { it > 0 } ?: return@mapNotNull null
        "${formatQuantity(value)} ${readString(item, "birligi").orEmpty()}"
    }.joinToString(", ").ifEmpty { "—" }

/** Material narxlari qatorlari -> [NarxRow]. */
internal fun parseMaterials(element: JsonElement?): List<NarxRow>? {
    // Rejection is left to parseRowsResponse; a null from it makes the whole result null.
    val response = parseRowsResponse(element) ?: return null
    val rows = response.rows
    // Every row is kept, even one without a name. Missing counts become 0.
    return rows.map { r ->
        NarxRow(
            nom = readString(r, "nom").orEmpty(),
            birlik = readString(r, "birlik"),
            kat = readString(r, "kat"),
            obyektSoni = readDouble(r, "obyekt_soni")?.toInt() ?: 0,
            smetaMax = readDouble(r, "smeta_max"),
            smetaMin = readDouble(r, "smeta_min"),
            belgilangan = readDouble(r, "belgilangan_narx"),
            natija = readDouble(r, "natija"),
            manba = readString(r, "manba"),
            xavf = readBoolean(r, "xavf") == true,
            qatorSoni = readDouble(r, "qator_soni")?.toInt() ?: 0,
        )
    }
}

/** t2_narx_markaz uchun so'rov tanasi (kompaniya bo'yicha, nom tartibida). */
internal fun buildPriceCentersQuery(companyId: Long): JsonObject {
    // companyId 3 sends "kompaniya_id=eq.3"; unlike the other table queries, no ustunlar column
    // list is sent.
    return buildJsonObject {
        put("jadval", "t2_narx_markaz")
        put("filtr", "kompaniya_id=eq.$companyId")
        put("tartib", "nom.asc")
        put("limit", 20000)
    }
}
