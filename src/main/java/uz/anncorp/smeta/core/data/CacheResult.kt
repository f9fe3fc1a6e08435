/*
 * Outcome of a load: fresh data, offline data with save time, failure code, no data, or forbidden.
 */
package uz.anncorp.smeta.core.data

sealed interface CacheResult<out T> {
    data class Fresh<T>(val data: T) : CacheResult<T>
    data class Offline<T>(val data: T, val savedAt: Long) : CacheResult<T>
    data class Failed(val code: String) : CacheResult<Nothing>
    data object NoData : CacheResult<Nothing>
    data object Forbidden : CacheResult<Nothing>
}
