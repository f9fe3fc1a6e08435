package uz.anncorp.smeta.core.data

/** Outcome of a server status check. */
sealed interface ServerStatus {
    data class FailedStatus(val code: String?) : ServerStatus {
        override fun toString() = "Failed(code=$code)"
    }
    /**
     * Overridden toString values give short log names such as Forbidden or Failed(code=...)
     * instead of the type names.
     */
    data object ForbiddenStatus : ServerStatus { override fun toString() = "Forbidden" }
    data object OfflineStatus : ServerStatus { override fun toString() = "Offline" }
    data object OkStatus : ServerStatus { override fun toString() = "Ok" }
}
