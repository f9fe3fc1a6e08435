/*
 * Represents a sync outcome: success, or a failure with an ErrorKind and optional code.
 */
package uz.anncorp.smeta.core.data

/** Sinxronlash natijasi. */
sealed interface SyncResult {
    data object Done : SyncResult
    data class Failed(val kind: ErrorKind, val code: String? = null) : SyncResult
}
