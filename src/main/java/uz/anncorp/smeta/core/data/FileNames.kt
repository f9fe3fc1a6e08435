/*
 * Pulls a file name out of a Content-Disposition header and strips it down for saving; the encoded
 * filename* form is always tried before the plain one.
 */
package uz.anncorp.smeta.core.data

import java.net.URLDecoder

/** `Content-Disposition` sarlavhasidagi fayl nomi (`filename*=UTF-8''…` yoki `filename="…"`); yo'q bo'lsa null. */
fun extractFileName(contentDisposition: String?): String? {
    if (contentDisposition == null) return null
    Regex("""filename\*\s*=\s*UTF-8''([^;]+)""", RegexOption.IGNORE_CASE).find(contentDisposition)?.let {
        // Plus signs become %2B so URLDecoder keeps them instead of turning them into spaces; a
        // malformed escape makes the result null without trying the plain form.
        return runCatching { URLDecoder.decode(it.groupValues[1].trim().replace("+", "%2B"), "UTF-8") }.getOrNull()
    }
    return Regex("""filename\s*=\s*"([^"]*)"|filename\s*=\s*([^;]+)""", RegexOption.IGNORE_CASE).find(contentDisposition)
        ?.let { it.groupValues[1].ifEmpty { it.groupValues[2].trim() } }
        ?.takeIf { it.isNotEmpty() }
}

/** Saqlash uchun xavfsiz nom: yo'l ajratkichlari va boshqaruv belgilarisiz; hech narsa qolmasa [fallback]. */
fun sanitizeFileName(name: String, fallback: String): String =
    name.replace(Regex("""[/\\\p{Cntrl}]"""), "").trim().trim('.').ifBlank { fallback }
