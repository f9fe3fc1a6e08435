/*
 * Holds one serializable generation catalog entry, with two flags derived from its type string.
 */
package uz.anncorp.smeta.core.data

import kotlinx.serialization.Serializable

/** Generatsiya katalogi elementi. */
@Serializable
data class GenItem(
    val key: String,
    val type: String,
    val title: String,
    val state: String,
    val amount: Double?,
    val params: Map<String, Long>,
    val formats: List<String>,
) {
    /**
     * These are exact, case-sensitive comparisons, so any other type leaves both flags false.
     */
    val isF2: Boolean get() = type == "f2"
    val isForma3: Boolean get() = type == "forma3"
}
