/*
 * Builds the table queries for stock balances and warehouses, and turns the returned JSON rows
 * into StockRow and Warehouse values. It also formats numbers and filters rows for display. Search
 * compares keys from toSearchKey, which transliterates Cyrillic into Latin so that either script
 * matches. filterItems narrows rows by object first, then keeps and orders the matches by
 * wordMatchScore.
 */
package uz.anncorp.smeta.stock

import java.math.BigDecimal
import java.math.RoundingMode
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import uz.anncorp.smeta.core.data.asDouble
import uz.anncorp.smeta.core.data.asString

// Kirill → lotin transliteratsiya jadvali.
private val cyrillicToLatin: Map<Char, String> = mapOf(
    'а' to "a", 'б' to "b", 'в' to "v", 'г' to "g", 'д' to "d", 'е' to "e",
    'ё' to "yo", 'ж' to "j", 'з' to "z", 'и' to "i", 'й' to "y",
    'к' to "k", 'л' to "l", 'м' to "m", 'н' to "n", 'о' to "o",
    'п' to "p", 'р' to "r", 'с' to "s", 'т' to "t", 'у' to "u",
    'ф' to "f", 'х' to "x", 'ц' to "s", 'ч' to "ch", 'ш' to "sh", 'щ' to "sh",
    'ъ' to "", 'ы' to "i", 'ь' to "", 'э' to "e", 'ю' to "yu", 'я' to "ya",
    'ў' to "o", 'қ' to "q", 'ғ' to "g", 'ҳ' to "h",
)

/**
 * Sonni formatlaydi: butun qism har 3 belgidan keyin bo'sh joy (NBSP) bilan bo'linadi,
 * kasr qismi vergul bilan ajratiladi. Maks. 6 kasr xonasi saqlanadi.
 * null, NaN yoki cheksiz qiymat uchun "—" qaytaradi.
 */
fun formatNumber(value: Double?, decimals: Int = 6): String {
    if (value == null || value.isNaN() || value.isInfinite()) return "—"
    // Rounds to the given number of decimals and drops trailing zeros. For example, 2.5000004
    // becomes 2.5.
    val rounded = BigDecimal.valueOf(value).setScale(decimals, RoundingMode.HALF_UP).stripTrailingZeros()
    // stripTrailingZeros turns 1000 into 1E+3, which has a negative scale. Resetting the scale to
    // 0 keeps the integer form.
    val normalized = if (rounded.scale() < 0) rounded.setScale(0) else rounded
    val raw = normalized.abs().toPlainString()
    val dot = raw.indexOf('.')
    val intPart = if (dot < 0) raw else raw.substring(0, dot)
    val fracPart = if (dot < 0) "" else raw.substring(dot + 1)
    // A space is inserted before each digit that has a multiple of three digits after it. For
    // example, "1234567" has length 7, so spaces go before indexes 1 and 4, giving "1 234 567".
    val grouped = intPart.mapIndexed { index, ch ->
        if (index > 0 && (intPart.length - index) % 3 == 0) "\u00a0$ch" else ch.toString()
    }.joinToString("")
    // The sign comes from the rounded value, so -0.0000001 rounds to zero and prints "0", not
    // "-0".
    val sign = if (normalized.signum() < 0) "-" else ""
    return sign + grouped + if (fracPart.isEmpty()) "" else ",$fracPart"
}

/** Kirill matnni lotinga o'giradi (qidiruv kaliti qoidalari bilan). */
fun cyrillicToLatin(s: String): String = toSearchKey(s)

/**
 * Qidiruv kaliti: kirill-lotin transliteratsiya, apostroflar olib tashlanadi,
 * boshqa belgilar bo'sh joyga aylanadi.
 */
fun toSearchKey(value: String): String {
    val out = buildString {
        // Lowercasing comes first because the table holds only lowercase keys. For example, "Ц"
        // becomes "s".
        for (ch in value.lowercase()) {
            val mapped = cyrillicToLatin[ch]
            when {
                mapped != null -> append(mapped)
                // Apostrophe-like marks are dropped without leaving a gap, so "qo'l" and "qoʻl"
                // both give "qol".
                ch == '\'' || ch == '’' || ch == '‘' || ch == 'ʻ' || ch == 'ʼ' || ch == '`' -> {}
                ch.isLetterOrDigit() -> append(ch)
                else -> append(' ')
            }
        }
    }
    // Other characters have turned into spaces. Runs of spaces collapse and the ends are trimmed,
    // so "a -- b" gives "a b".
    return out.replace(Regex("\\s+"), " ").trim()
}

/** Matn qidiruv so'ziga mos kelsa true. */
fun fuzzyMatches(text: String, term: String): Boolean = wordMatchScore(text, term) != null

/**
 * Obyekt filtri + matn filtri; natija moslik bali, qidiruv kaliti, birlik va obyekt bo'yicha tartiblanadi.
 */
fun filterItems(rows: List<StockRow>, objectFilter: ObjectFilter, query: String): List<StockRow> {
    val byObject = when (objectFilter) {
        ObjectFilter.AllObjects -> rows
        is ObjectFilter.Obyekt -> rows.filter { it.objectId == objectFilter.id }
    }
    // Rows with a null score are dropped. Lower scores come first, and ties are broken by search
    // key, unit, and then object id, with a null id counted as 0.
    return byObject
        .mapNotNull { row ->
            val score = wordMatchScore(row.name, query) ?: return@mapNotNull null
            row to score
        }
        .sortedWith(
            compareBy<Pair<StockRow, Int>> { it.second }
                .thenBy { toSearchKey(it.first.name) }
                .thenBy { it.first.unit }
                .thenBy { it.first.objectId ?: 0L },
        )
        .map { it.first }
}

/** Kompaniya bo'yicha ombor qoldiqlari so'rovi. */
fun buildBalanceRequest(kompaniyaId: Long): JsonObject = buildJsonObject {
    put("jadval", "t2_sklad_qoldiq")
    put("filtr", "kompaniya_id=eq.$kompaniyaId")
    put("ustunlar", "obyekt_id,turi,nomi,birligi,qoldiq,oxirgi_harakat")
    put("tartib", "nomi.asc")
    // Caps the number of balance rows returned in one request.
    put("limit", 20000)
}

/** Kompaniya omborlari ro'yxati so'rovi. */
fun buildWarehouseListRequest(kompaniyaId: Long): JsonObject = buildJsonObject {
    put("jadval", "t2_sklad_royxat")
    put("filtr", "kompaniya_id=eq.$kompaniyaId")
    put("ustunlar", "id,nomi,manzil")
    put("tartib", "nomi.asc")
    put("limit", 500)
}

// Nomsiz yoki qoldig'i aynan 0 bo'lgan qatorlar tashlab yuboriladi.
fun parseStockItems(rows: List<JsonObject>): List<StockRow> = rows.mapNotNull { row ->
    val name = row["nomi"].asString()?.trim()?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
    val quantity = row["qoldiq"].asDouble()
    // Only exactly 0.0 is dropped. A null quantity from asDouble is kept.
    if (quantity == 0.0) return@mapNotNull null
    StockRow(
        objectId = row["obyekt_id"].asDouble()?.toLong(),
        name = name,
        unit = row["birligi"].asString() ?: "",
        quantity = quantity,
        lastMovedAt = row["oxirgi_harakat"].asString(),
        turi = row["turi"].asString(),
    )
}

/**
 * Rows without an id are skipped. A blank name is shown as "#" plus the id, for example "#7".
 */
fun parseWarehouses(rows: List<JsonObject>): List<Warehouse> = rows.mapNotNull { row ->
    val id = row["id"].asDouble()?.toLong() ?: return@mapNotNull null
    val name = row["nomi"].asString() ?: ""
    Warehouse(
        id = id,
        nomi = name.ifBlank { "#$id" },
        manzil = row["manzil"].asString(),
    )
}

/**
 * This is a private list, so only code in this file can read these four role names.
 */
private val workerRoles = listOf("usta", "brigada", "prarab", "boshqa")
