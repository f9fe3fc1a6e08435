package uz.anncorp.smeta.core.data

/** Outcome of a server status check. */
sealed interface ServerStatus {
    data class Failed(val code: String?) : ServerStatus {
        override fun toString() = "Failed(code=$code)"
    }
    /**
     * Overridden toString values give short log names such as Forbidden or Failed(code=...)
     * instead of the type names.
     */
    data object Forbidden : ServerStatus { override fun toString() = "Forbidden" }
    data object Offline : ServerStatus { override fun toString() = "Offline" }
    data object Ok : ServerStatus { override fun toString() = "Ok" }
}
