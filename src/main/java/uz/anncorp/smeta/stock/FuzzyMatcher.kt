package uz.anncorp.smeta.stock

import kotlin.math.abs

/**
 * Talaffuz kaliti: matnni lotinga o'giradi, ch/sh/kh/ts, h, c, w, q harflarini
 * bir xil ko'rinishga keltiradi va ketma-ket takrorlangan harflarni birlashtiradi.
 */
fun toPhoneticKey(s: String): String {
    val latin = cyrillicToLatin(s)
    val out = StringBuilder()
    var i = 0
    while (i < latin.length) {
        val c = latin[i]
        val n = latin.getOrNull(i + 1)
        val emit = when {
            // ikki harfli birikmalar (ch, sh, kh, ts)
            c == 'c' && n == 'h' -> { i++; "ch" }
            c == 's' && n == 'h' -> { i++; "sh" }
            // "kh" becomes "x" like a lone 'h', and "ts" becomes "s" like a lone 'c', so both
            // spellings give the same key.
            c == 'k' && n == 'h' -> { i++; "x" }
            c == 't' && n == 's' -> { i++; "s" }
            c == 'h' -> "x"
            c == 'c' -> "s"
            c == 'w' -> "v"
            c == 'q' -> "k"
            else -> c.toString()
        }
        // ketma-ket bir xil harflarni birlashtirish: «mettal»=«metal»
        if (emit.length == 1 && out.isNotEmpty() && out.last() == emit[0] &&
            emit[0].isLetter()
        ) { i++; continue }
        // Only single letters merge: "ch"/"sh", digits and repeated spaces are never collapsed.
        out.append(emit)
        i++
    }
    return out.toString()
}

/**
 * @return so'rovda so'z bo'lmasa 0; so'rovning har bir so'zi yozuvda
 *   ruxsat etilgan xato ichida topilsa — tahrir xatolari yig'indisi;
 *   aks holda null.
 */
fun wordMatchScore(entryNorm: String, queryNorm: String): Int? {
    val qWords = toPhoneticKey(queryNorm).split(' ').filter { it.isNotEmpty() }
    if (qWords.isEmpty()) return 0
    val eKey = toPhoneticKey(entryNorm)
    val eWords = eKey.split(' ').filter { it.isNotEmpty() }
    var total = 0
    for (w in qWords) {
        // One query word without a match rejects the whole entry.
        val best = bestMatchDistance(w, eKey, eWords) ?: return null
        total += best
    }
    return total
}

fun bestMatchDistance(word: String, entryKey: String, entryWords: List<String>): Int? {
    // pastki satr mosligi — eng arzon yo'l
    if (entryKey.contains(word)) return 0
    // Words of three letters or fewer match only as exact substrings.
    val maxErr = allowedErrors(word.length)
    if (maxErr == 0) return null
    var best = maxErr + 1
    for (ew in entryWords) {
        val d = boundedEditDistance(word, ew, maxErr)
        if (d < best) best = d
        // so'z uzunligidagi prefiks bilan ham
        val d2 = boundedEditDistance(word, ew.take(word.length), maxErr)
        if (d2 < best) best = d2
        if (best == 0) break
    }
    return if (best <= maxErr) best else null
}

/** So'z uzunligi → ruxsat etilgan eng ko'p tahrir xatosi. */
fun allowedErrors(len: Int): Int = when {
    len <= 3 -> 0
    len <= 6 -> 1
    else -> 2
}

/** Damerau-Levenshtein masofasi; uzunliklar farqi `limit`dan oshsa darhol limit+1 qaytadi. */
fun boundedEditDistance(a: String, b: String, limit: Int): Int {
    // Length difference is a lower bound on distance, so this early exit is exact; otherwise the
    // full distance is returned, even above limit.
    if (abs(a.length - b.length) > limit) return limit + 1
    val dp = Array(a.length + 1) { IntArray(b.length + 1) }
    for (i in 0..a.length) dp[i][0] = i
    for (j in 0..b.length) dp[0][j] = j
    for (i in 1..a.length) {
        for (j in 1..b.length) {
            val cost = if (a[i - 1] == b[j - 1]) 0 else 1
            var v = minOf(
                dp[i - 1][j] + 1,
                dp[i][j - 1] + 1,
                dp[i - 1][j - 1] + cost,
            )
            // transposition
            if (i > 1 && j > 1 && a[i - 1] == b[j - 2] && a[i - 2] == b[j - 1]) {
                // An adjacent swap costs one edit: "ab" to "ba" is 1, not 2.
                v = minOf(v, dp[i - 2][j - 2] + 1)
            }
            dp[i][j] = v
        }
    }
    return dp[a.length][b.length]
}
