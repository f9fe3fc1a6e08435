package uz.anncorp.smeta.core.data

/**
 * Result of looking up a pack by its code.
 */
sealed interface PackLookupResult {
    data class KnownPack(val pack: SumPack, val unpriced: Int?) : PackLookupResult {
        /**
         * toString gives short names Known and Unknown. unpriced may be null.
         */
        override fun toString() = "Known(pack=$pack, unpriced=$unpriced)"
    }
    /** The code was not found. */
    data class UnknownPack(val code: String?) : PackLookupResult {
        override fun toString() = "Unknown(code=$code)"
    }
}
