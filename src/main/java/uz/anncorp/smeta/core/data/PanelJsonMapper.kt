/*
 * Builds the rahbar_panel_v1 request body and turns its JSON reply into money figures keyed by
 * object id. parseObjectMoneys unwraps the envelope, walks obyektlar and hands each smeta, fakt
 * and f2 block to parseSumPack; every other field stays nullable.
 */
package uz.anncorp.smeta.core.data

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * When objectId is null, obyekt_id is left out of the body entirely.
 */
fun buildPanelRequest(companyId: Long, objectId: Long? = null): JsonObject = buildJsonObject {
    put("soro", "rahbar_panel_v1")
    put("kompaniya_id", companyId)
    if (objectId != null) put("obyekt_id", objectId)
}

/**
 * Returns null when either ok flag is not true or natija or obyektlar is absent; an item that is
 * not an object or whose obyekt_id gives null is skipped, and a repeated id keeps the last entry.
 */
fun parseObjectMoneys(root: JsonElement?): Map<Long, ObjectMoney>? {
    val rootObj = root.asJsonObject ?: return null
    // Both the outer envelope and the nested result must report ok == true
    if ((rootObj["ok"] as? JsonPrimitive)?.booleanOrNull != true) return null
    val result = rootObj["natija"].asJsonObject ?: return null
    if ((result["ok"] as? JsonPrimitive)?.booleanOrNull != true) return null
    val objects = result["obyektlar"].asJsonArray ?: return null
    return buildMap {
        objects.forEach { item ->
            val obj = item.asJsonObject ?: return@forEach
            // The id passes through a Double, so a fractional value such as 12.7 is truncated to
            // 12.
            val id = obj["obyekt_id"].asDouble()?.toLong() ?: return@forEach
            val bajarilish = obj["bajarilish"].asJsonObject
            put(
                id,
                ObjectMoney(
                    smeta = parseSumPack(obj["smeta"]),
                    fakt = parseSumPack(obj["fakt"]),
                    f2 = parseSumPack(obj["f2"]),
                    f2DraftCount = obj["f2_qoralama"].asJsonObject?.get("soni").asDouble()?.toInt(),
                    factPct = bajarilish?.get("fakt").asDouble(),
                    f2Pct = bajarilish?.get("f2").asDouble(),
                    f3Pct = bajarilish?.get("f3").asDouble(),
                    contractQqs = obj["shartnoma"].asJsonObject?.get("qqs_bilan").asDouble(),
                    paid = obj["tolangan"].asDouble(),
                    debt = obj["qarz"].asDouble(),
                ),
            )
        }
    }
}

fun parseSumPack(root: JsonElement?): SumPack? {
    val obj = root.asJsonObject ?: return null
    // All three totals must be present; if any one gives null, the whole pack is null rather than
    // partly filled.
    return SumPack(
        qqsBilan = obj["qqs_bilan"].asDouble() ?: return null,
        ustamali = obj["ustamali"].asDouble() ?: return null,
        ustamasiz = obj["ustamasiz"].asDouble() ?: return null,
    )
}
