package uz.anncorp.smeta.model

import kotlinx.serialization.json.JsonObject

/**
 * Ovozli yoki matnli buyruq bo'yicha keyingi qadam.
 */
sealed interface VoiceStep {
    /** Aniqlab bo'lmayapti — variantlar ro'yxati. */
    data class Ask(val question: String, val variants: List<Variant>, val heard: String?) : VoiceStep

    /** Oldindan ko'rish — tasdiq kutiladi. */
    data class Preview(
        val token: String, val amal: String, val item: String, val unit: String,
        val qty: Double?, val warehouse: String, val obyekt: String,
        val paymentLabel: String, val warnings: List<String>, val needPrice: Boolean,
        val fromQty: Double?, val afterQty: Double?, val heard: String?,
    ) : VoiceStep

    /** Faqat ma'lumot — sarlavha va qatorlar. */
    data class Info(val title: String, val lines: List<String>) : VoiceStep

    /** Xatolik matni. */
    data class Fail(val text: String) : VoiceStep

    /** Variant matni va unga mos tanlov obyekti. */
    data class Variant(val label: String, val tanlov: JsonObject)
}
