package uz.anncorp.smeta.core.data

/** Outcome of a server status check. */
sealed interface ServerStatus {
    data class Failed(val code: String?) : ServerStatus
    data object Forbidden : ServerStatus
    data object Offline : ServerStatus
    data object Ok : ServerStatus
}
