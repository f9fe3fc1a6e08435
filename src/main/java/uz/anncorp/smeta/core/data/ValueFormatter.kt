/*
 * Formats dates and numbers for display; number formatting is handed to the stock module's
 * formatter.
 */
package uz.anncorp.smeta.core.data

/** Ekranda ko'rsatiladigan sana va son formatlari. */
object ValueFormatter {
    private val isoDate = Regex("""^(\d{4})-(\d{2})-(\d{2})([T ].*)?$""")

    /** ISO sana yoki sana-vaqt -> `dd.MM.yyyy`; sana bo'lmagan matn o'zgarishsiz qaytadi. */
    fun toDisplayDate(value: String): String {
        val m = isoDate.find(value) ?: return value
        // Groups are only reordered, never range-checked, and anything after the T or space is
        // dropped.
        return "${m.groupValues[3]}.${m.groupValues[2]}.${m.groupValues[1]}"
    }

    /** NBSP bilan guruhlangan, vergulli kasr; ko'pi bilan [decimals] kasr xonasi. */
    fun formatNumber(value: Double, decimals: Int = 6): String =
        uz.anncorp.smeta.stock.formatNumber(value, decimals)
}
