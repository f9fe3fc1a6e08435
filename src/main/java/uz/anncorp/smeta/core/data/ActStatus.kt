package uz.anncorp.smeta.core.data

/** F2 akt hayot sikli holatlari. Tanilmagan kod [UNKNOWN] ga aylanadi. */
public enum class ActStatus(public val code: String) {
    DRAFT("draft"),
    SUBMITTED("submitted"),
    CHECKED("checked"),
    APPROVED("approved"),
    REJECTED("rejected"),
    CANCELLED("cancelled"),
    SUPERSEDED("superseded"),
    UNKNOWN(""),
    ;

    /**
     * Matching is exact and case-sensitive, so "Draft" gives UNKNOWN. UNKNOWN is never matched and
     * only appears as the fallback.
     */
    public companion object {
        /** Kanonik `lifecycle_status` satridan; tanilmagan/yo'q -> [UNKNOWN] (hech qachon exception emas). */
        public fun fromCode(code: String?): ActStatus = entries.firstOrNull { it.code == code && it != UNKNOWN } ?: UNKNOWN
    }
}
