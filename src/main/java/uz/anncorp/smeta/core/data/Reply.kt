package uz.anncorp.smeta.core.data

/**
 * Исход ответа: сам ответ ([Answer]) или причина ошибки —
 * [Network], [Server], [Budget], [Context].
 */
sealed interface Reply {
    /** `local` — ответ получен локально. */
    data class Answer(val text: String, val local: Boolean) : Reply

    /** Сетевой сбой. */
    data object Network : Reply

    /**
     * Server, Budget and Context each carry an optional message; null means the error came without
     * text.
     */
    data class Server(val message: String?) : Reply
    data class Budget(val message: String?) : Reply
    data class Context(val message: String?) : Reply
}
