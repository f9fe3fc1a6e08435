/*
 * Covers the stock screen's pure helpers: building the table requests, parsing balance and
 * warehouse rows, fuzzy item search, number formatting and unit normalisation. The parsing tests
 * compare JSON rows with data classes, so trimming, defaults and dropped rows are pinned exactly.
 * The search tests climb from the lowest layer (search keys, phonetic keys, bounded edit distance,
 * per-word score) up to filterItems, which combines them with the object filter and sorts by
 * score.
 */
package uz.anncorp.smeta

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import uz.anncorp.smeta.core.data.normalizeUnit
import uz.anncorp.smeta.model.StockLine
import uz.anncorp.smeta.model.parseStockBalances
import uz.anncorp.smeta.stock.ObjectFilter
import uz.anncorp.smeta.stock.StockRow
import uz.anncorp.smeta.stock.Warehouse
import uz.anncorp.smeta.stock.boundedEditDistance
import uz.anncorp.smeta.stock.buildBalanceRequest
import uz.anncorp.smeta.stock.buildWarehouseListRequest
import uz.anncorp.smeta.stock.filterItems
import uz.anncorp.smeta.stock.formatNumber
import uz.anncorp.smeta.stock.parseStockItems
import uz.anncorp.smeta.stock.parseWarehouses
import uz.anncorp.smeta.stock.toPhoneticKey
import uz.anncorp.smeta.stock.toSearchKey
import uz.anncorp.smeta.stock.wordMatchScore

class StockTest {
    /**
     * Casts every element of the parsed array to JsonObject, so an input with a non-object element
     * throws instead of being skipped.
     */
    private fun rows(text: String) = js(text).jsonArray.map { it as JsonObject }

    @Test
    fun `stock balances and warehouses`() {
        // The "jadval" element is a JSON string, so toString keeps its quotes and trim strips them
        // before comparing.
        assertEquals("t2_sklad_qoldiq", buildBalanceRequest(1)["jadval"].toString().trim('"'))
        assertEquals("t2_sklad_royxat", buildWarehouseListRequest(1)["jadval"].toString().trim('"'))
        // Names are trimmed, and a row with a blank name or with qoldiq 0 is dropped. A missing
        // quantity stays null rather than zero, a missing unit becomes empty, and negative
        // balances are kept.
        val items = parseStockItems(rows("""[{"obyekt_id":11,"nomi":" Sement ","birligi":"t","qoldiq":-2,"oxirgi_harakat":"2026-12-01"},
            {"nomi":"Qum","qoldiq":0},{"nomi":" ","qoldiq":5},{"nomi":"Shag'al"}]"""))
        assertEquals(listOf(StockRow(11, "Sement", "t", -2.0, "2026-12-01", null), StockRow(null, "Shag'al", "", null, null, null)), items)
        // A blank warehouse name falls back to "#" plus the id, and a row without an id is
        // dropped.
        assertEquals(listOf(Warehouse(3, "#3", "Toshkent")), parseWarehouses(rows("""[{"id":3,"nomi":" ","manzil":"Toshkent"},{"nomi":"no id"}]""")))
        // Rows are read from natija.qatorlar, and one with an empty name is skipped. A body
        // without natija gives null instead of an empty list.
        assertEquals(listOf(StockLine("Sement", "t", 2.0, 5.0, 3.0, null)),
            parseStockBalances(js("""{"natija":{"qatorlar":[{"nomi":"Sement","birligi":"t","qoldiq":2,"kirim":5,"chiqim":3},{"nomi":""}]}}""")))
        assertNull(parseStockBalances(js("""{"ok":false,"qatorlar":[]}""")))
    }

    @Test
    fun `stock search tolerates spelling and script, ranked by score`() {
        val stock = listOf(
            StockRow(11, "Цемент М400", "qop", 10.0, null, null),
            StockRow(12, "Sement M500", "qop", 3.0, null, null),
            StockRow(11, "Арматура 12", "t", 1.0, null, null),
            StockRow(null, "Qum", "m3", 1.0, null, null),
        )
        // Equal scores fall back to the search key: "sement m400" before "sement m500".
        assertEquals(listOf("Цемент М400", "Sement M500"), filterItems(stock, ObjectFilter.AllObjects, "semnet").map { it.name })
        // The object filter keeps only object 11, and the Latin spelling "Tsement" still reaches a
        // Cyrillic name, so matching does not depend on the script.
        assertEquals(listOf("Цемент М400"), filterItems(stock, ObjectFilter.Obyekt(11, "Uy"), "Tsement").map { it.name })
        assertEquals(listOf("Арматура 12"), filterItems(stock, ObjectFilter.AllObjects, "armatra").map { it.name })
        // A blank query matches every row, including the one with no object, under AllObjects.
        assertEquals(4, filterItems(stock, ObjectFilter.AllObjects, " ").size)
        // A query too far from every word yields an empty list, not all rows.
        assertEquals(emptyList(), filterItems(stock, ObjectFilter.AllObjects, "kun").map { it.name })
    }

    @Test
    fun `search keys, phonetic keys and edit distance`() {
        // Search keys transliterate Cyrillic to Latin, lowercase, and drop punctuation, including
        // the curly apostrophe in o‘q.
        assertEquals("choy oq", toSearchKey("Чой, Ўқ!"))
        assertEquals("oq", toSearchKey("o‘q"))
        // A lone h becomes x while sh stays, and doubled letters collapse, so "kh" and "h"
        // spellings end at the same key.
        assertEquals("shaxar metal", toPhoneticKey("shahar mettal"))
        assertEquals(toPhoneticKey("khlor"), toPhoneticKey("hlor"))
        // A transposition counts as one edit. Once the distance passes the bound, the result is
        // the bound plus one, here 3 for bound 2.
        assertEquals(1, boundedEditDistance("ab", "ba", 1))
        assertEquals(3, boundedEditDistance("a", "abcd", 2))
        // An empty query scores 0. Every query word must find an item word, or the whole score is
        // null: "qum" has nothing in "beton m300", and "qm" is refused against "qum". Matched
        // words add their edits, 1 for "armtaur" and then 2 once "semnt" adds one more.
        assertEquals(0, wordMatchScore("beton", ""))
        assertNull(wordMatchScore("beton m300", "bet m300 qum"))
        assertEquals(1, wordMatchScore("armatura", "armtaur"))
        assertEquals(2, wordMatchScore("armatura sement", "armtaur semnt"))
        assertNull(wordMatchScore("armatura qum", "armtaur qm"))
    }

    @Test
    fun `numbers are formatted for display`() {
        // Thousands are grouped with a non-breaking space and the decimal mark is a comma. Up to
        // six decimals are kept and trailing zeros dropped, so -12.0 prints as -12, and NaN shows
        // as a dash.
        assertEquals("1\u00a0234\u00a0567,5", formatNumber(1234567.5))
        assertEquals("0,333333", formatNumber(1.0 / 3))
        assertEquals("-12", formatNumber(-12.0))
        assertEquals("—", formatNumber(Double.NaN))
    }

    @Test
    fun `unit names are normalised through their aliases`() {
        // Spaces and case are ignored, and Latin, superscript and dotted aliases map to the
        // Cyrillic short unit. An unknown unit comes back trimmed, and null becomes empty.
        assertEquals("м3", normalizeUnit("M 3"))
        assertEquals("м3", normalizeUnit("м³"))
        assertEquals("кг", normalizeUnit("kg"))
        assertEquals("шт", normalizeUnit(" dona "))
        assertEquals("м2", normalizeUnit("кв.м"))
        assertEquals("qop", normalizeUnit(" qop "))
        assertEquals("", normalizeUnit(null))
    }
}
