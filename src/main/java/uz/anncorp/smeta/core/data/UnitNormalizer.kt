/*
 * Maps free-typed unit spellings, in Cyrillic or Latin letters, to one canonical Cyrillic unit
 * name. The table's aliases and the caller's input both pass through normalizeKey, so they meet in
 * the same key form. Units not in the table come back only trimmed.
 */
package uz.anncorp.smeta.core.data

// -----------------------------------------------------------------
// Canonical table
// -----------------------------------------------------------------

private val latinToCyrillic = mapOf(
    'a' to 'а', 'c' to 'с', 'e' to 'е', 'k' to 'к', 'm' to 'м',
    'o' to 'о', 'p' to 'р', 't' to 'т', 'x' to 'х', 'y' to 'у',
    'h' to 'н', 'b' to 'в',
)

/**
 * Keys are stored already normalized; if two aliases reduce to the same key, the later putAliases
 * call overwrites the earlier one.
 */
private val unitAliases: Map<String, String> = buildMap {
    // cubic metre — several spellings, ONE meaning
    putAliases("м3", "м3", "куб", "кубм", "кубометр", "kub", "mkub", "m3")
    // square metre
    putAliases("м2", "м2", "кв", "квм", "kvm", "m2", "кв.м")
    // metre
    putAliases("м", "м", "метр", "metr")
    // running metre
    putAliases("пм", "пм", "погм", "погонныйметр", "pm")
    putAliases("кг", "кг", "kg", "килограмм")
    putAliases("т", "т", "тн", "тонна", "tonna", "tn")
    putAliases("шт", "шт", "штука", "dona", "sht", "дона")
    putAliases("л", "л", "литр", "litr")
    putAliases("компл", "компл", "комплект", "komplekt")
}

// -----------------------------------------------------------------
// normalizeUnit()
// -----------------------------------------------------------------

fun normalizeUnit(s: String?): String {
    // Null and blank input both give an empty string.
    val trimmed = s?.trim() ?: ""
    if (trimmed.isEmpty()) return trimmed

    val key = normalizeKey(trimmed)
    // If we already have a canonical form, return it immediately
    val canonical = unitAliases[key]
    if (canonical != null) return canonical

    // An unmatched unit keeps its original case and spelling.
    return trimmed
}

private fun normalizeKey(s: String): String {
    var r = s.lowercase()
    // Example: "M³" lowercases to "m³", becomes "m3", and the Latin m then maps to Cyrillic,
    // giving key "м3".
    r = r.replace("³", "3").replace("²", "2").replace(".", "").replace(" ", "")

    return r.map { ch ->
        latinToCyrillic[ch] ?: ch
    }.joinToString("")
}

private fun MutableMap<String, String>.putAliases(canonical: String, vararg aliases: String) {
    for (a in aliases) {
        this[normalizeKey(a)] = canonical
    }
}
