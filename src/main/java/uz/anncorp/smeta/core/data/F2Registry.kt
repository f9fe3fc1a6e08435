/*
 * Builds the per-object F2 act registry query and decodes its reply into F2Act rows, and also
 * reformats period strings for display. Decoding returns null unless the outer envelope and the
 * nested natija object both report ok as true and carry a qatorlar array. Each row is then read
 * field by field, and rows without a numeric id are dropped.
 */
package uz.anncorp.smeta.core.data

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Obyekt bo'yicha F2 aktlar reestri: so'rov tanasi, javob dekoderi va davr formati. */
public object F2Registry {
    /** `akt_reestr_obyekt_v1` so'rovi, `tur=f2`. */
    public fun buildRegistryRequest(objectId: Long): JsonObject = buildJsonObject {
        put("soro", "akt_reestr_obyekt_v1")
        put("obyekt_id", objectId)
        put("tur", "f2")
    }

    /** `{ok, natija:{ok, qatorlar}}` - tashqi yoki ichki `ok` true bo'lmasa yoki qatorlar
     *  bo'lmasa null; `id`si yo'q qatorlar tashlab yuboriladi. */
    public fun parseF2Acts(element: JsonElement?): List<F2Act>? {
        val root = asJsonObject(element) ?: return null
        // The check is != true, so a missing or non-boolean ok rejects the whole reply;
        // toSubmitResult, by contrast, fails only on an explicit false.
        if ((root["ok"] as? JsonPrimitive)?.booleanOrNull != true) return null
        val natija = asJsonObject(root["natija"]) ?: return null
        if ((natija["ok"] as? JsonPrimitive)?.booleanOrNull != true) return null
        // A missing qatorlar gives null, but an empty array gives an empty list, so callers can
        // tell a failed reply from an object with no acts.
        val rows = natija["qatorlar"].asJsonArray() ?: return null
        return rows.mapNotNull { item ->
            val o = asJsonObject(item) ?: return@mapNotNull null
            // The id is read as a double and truncated, so 12.0 becomes 12.
            val id = asDouble(o["id"])?.toLong() ?: return@mapNotNull null
            // obyektId falls back to 0, and text fields are kept only when the JSON value is a
            // string; hasDiff is true when |farq| exceeds 1, e.g. -1.5 gives true and 1.0 gives
            // false.
            F2Act(
                id = id,
                obyektId = asDouble(o["obyekt_id"])?.toLong() ?: 0,
                raqam = (o["raqam"] as? JsonPrimitive)?.takeIf { it.isString }?.content,
                oy = (o["oy"] as? JsonPrimitive)?.takeIf { it.isString }?.content,
                status = (o["lifecycle_status"] as? JsonPrimitive)?.takeIf { it.isString }?.content,
                rows = asDouble(o["qator_soni"])?.toInt(),
                unpriced = asDouble(o["narxsiz_qator"])?.toInt(),
                negativeRows = asDouble(o["manfiy_qator"])?.toInt(),
                hasDiff = Math.abs(asDouble(o["farq"]) ?: 0.0) > 1,
                version = asDouble(o["versiya"])?.toInt(),
            )
        }
    }

    /** "2026-07" / "2026-07-01" -> "07.2026"; mos kelmaydigan kirishlar o'zgarishsiz qaytadi. */
    public fun formatPeriod(period: String?): String? {
        if (period == null) return null
        // The regex is anchored only at the start, so "2026-07-15" also matches, while "07/2026"
        // is returned unchanged.
        val match = Regex("^(\\d{4})-(\\d{2})").find(period)
        // Group 2 is the month and group 1 the year, so "2026-07" becomes "07.2026".
        if (match != null) return "${match.groupValues[2]}.${match.groupValues[1]}"
        return period
    }
}
