package uz.anncorp.smeta.disk

/**
 * Результат: либо вложение с байтами содержимого, либо причина сбоя.
 */
sealed interface Outcome {
    /**
     * This is not a data class, so equality compares references rather than byte contents.
     */
    class Attachment(
        val fileName: String,
        val mimeType: String,
        val bytes: ByteArray,
    ) : Outcome

    data class Failed(val notice: DiskSaveStatus) : Outcome
}
