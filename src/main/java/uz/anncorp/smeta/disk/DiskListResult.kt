/*
 * Listing outcome: a folder listing, shared items, or failure with offline/forbidden flags.
 */
package uz.anncorp.smeta.disk

sealed interface DiskListResult {
    data class Listing(val value: DiskListing) : DiskListResult
    data class Shared(val items: List<DiskSharedItem>) : DiskListResult
    data class Failed(val offline: Boolean, val forbidden: Boolean) : DiskListResult
}
