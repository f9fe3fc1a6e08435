/*
 * Closed set of session-check outcomes. Only Valid carries data: the decoded SessionInfo, which
 * always has ok set to true.
 */
package uz.anncorp.smeta.core.data

/** Seans tekshiruvining natijasi. */
sealed interface SessionState {
    data class Valid(val info: SessionInfo) : SessionState

    /** Avtorizatsiya rad etildi. */
    data object Unauthorized : SessionState

    /** Tarmoq xatosi. */
    data object Offline : SessionState

    /** Server xatosi yoki yaroqsiz javob. */
    data object ServerError : SessionState
}
