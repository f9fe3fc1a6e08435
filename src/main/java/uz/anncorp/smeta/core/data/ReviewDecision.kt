/*
 * Each of the two decisions carries its lowercase wire string.
 */
package uz.anncorp.smeta.core.data

/** Zanjir bosqichi bo'yicha qaror; [wire] `qaror` sifatida yuboriladi. */
enum class ReviewDecision(val wire: String) {
    APPROVE("approve"),
    REJECT("reject"),
}
