package uz.anncorp.smeta.core.data

public sealed interface SubmitResult {
    /**
     * Both fields are null when the success body omits them or holds non-numeric or non-string
     * values.
     */
    public data class Done(public val status: String?, public val version: Int?) : SubmitResult

    /** [code] - server xato kodi (masalan `STALE_VERSION`); [offline] - tarmoq xatosi. */
    public data class Error(public val code: String?, public val offline: Boolean = false) : SubmitResult
}
