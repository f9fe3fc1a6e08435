/*
 * Distinguishes a cursor chat the server lacks, one unchanged since the last sync, and one
 * changed, which carries its new etag and optional fields.
 */
package uz.anncorp.smeta.core.data

/** Kursor suhbatining serverdagi holati. */
sealed interface CursorState {
    data object Missing : CursorState
    data object Same : CursorState
    /** [messages] null: server xabarlarni yubormadi. */
    data class Changed(
        val etag: String,
        val messages: List<ChatMsg>?,
        val summary: String?,
        val archived: Boolean,
        val title: String?,
    ) : CursorState
}
