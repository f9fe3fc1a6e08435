/*
 * Only Ready and Failed carry data; the four other outcomes are singletons, so an exhaustive when
 * over this sealed type has six cases.
 */
package uz.anncorp.smeta.core.data

/** Hujjat generatsiyasi natijasi: tayyor fayl yoki sabab. */
sealed interface SyncState {
    /** Not a data class: equality compares the byte array by reference. */
    class Ready(val fileName: String, val mime: String, val bytes: ByteArray) : SyncState
    data object Offline : SyncState
    data object NoTokens : SyncState
    data object Forbidden : SyncState
    data object DataIncomplete : SyncState
    data class Failed(val code: String) : SyncState
}
