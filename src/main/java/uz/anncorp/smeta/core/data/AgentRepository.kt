/*
 * Sends POST requests to `/api/agent-ish` and turns the JSON answers into typed results: asking a
 * question, pulling the chat list and one chat's state, and creating, appending to or deleting a
 * chat. The body's "amal" field picks the operation. saveHistory and deleteHistory both go through
 * mutateChat, which adds the cursor id and etag. Ids, etags and message texts are checked against
 * the companion's regexes and isValidText before sending and again when parsing, giving null or
 * Failed on any mismatch. An append or delete needs a cursor holding a valid etag, which Saved and
 * CursorState.Changed supply.
 */
package uz.anncorp.smeta.core.data

import java.time.OffsetDateTime
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * JARVIS agent repository for `/api/agent-ish`: questions, chat history sync
 * and chat mutations.
 *
 * Responses are parsed defensively: every type mismatch degrades to a safe
 * fallback rather than crashing the parse.
 */
class AgentRepository(private val api: ApiService) {

    /**
     * A blank question returns Reply.Context(null) without any request. Otherwise the trimmed
     * text, capped at 1000 chars, is posted with the optional company and object and up to six
     * history turns, and parseReply interprets the response.
     */
    suspend fun sendQuestion(
        question: String,
        companyId: Long?,
        history: List<ChatMsg>,
        objectId: Long?,
    ): Reply {
        val q = question.trim()
        if (q.isEmpty()) return Reply.Context(null)

        val result = api.request(
            "/api/agent-ish",
            "POST",
            buildJsonObject {
                put("amal", "kasb_savol")
                put("savol", q.take(1000))
                put("sahifa", "/android/jarvis")
                companyId?.let { put("kompaniya_id", it) }
                // A zero or negative objectId is left out, the same as null.
                if (objectId != null && objectId > 0) put("obyekt_id", objectId)
                val ctx = buildContext(history)
                // When no history turn has text, "tarix" is left out rather than sent as an empty
                // array.
                if (ctx.isNotEmpty()) put("tarix", ctx)
            },
        )
        return parseReply(result)
    }

    /**
     * Without a cursor only the chat list is requested. With one, its id and any etag are sent as
     * well, so the answer can say whether that chat is missing, unchanged or changed. Null means
     * parseHistory rejected the response.
     */
    suspend fun syncHistory(
        companyId: Long,
        cursor: ChatCursor? = null,
    ): HistoryPage? {
        val result = api.request(
            "/api/agent-ish",
            "POST",
            buildJsonObject {
                put("amal", "suhbat_sync")
                put("kompaniya_id", companyId)
                put("full_history", true)
                if (cursor != null) {
                    put("klient_id", cursor.id)
                    cursor.etag?.let { put("etag", it) }
                }
            },
        )
        return parseHistory(result, cursor)
    }

    /**
     * Creates the chat (when the cursor has no etag yet) or appends to it.
     * Invalid input is rejected locally without sending a request.
     */
    suspend fun saveHistory(
        companyId: Long,
        cursor: ChatCursor,
        title: String?,
        messages: List<ChatMsg>,
        operationId: String? = null,
        deviceId: String? = null,
    ): SyncResult {
        // Create versus append is decided only by whether the cursor has an etag.
        val create = cursor.etag == null
        if (!externalIdRegex.matches(cursor.id)) return SyncResult.Failed
        if (create && title.isNullOrBlank()) return SyncResult.Failed
        // An append needs a 32-char hex etag and must not carry a title. For example, a cursor
        // with an etag plus title "x" gives Failed.
        if (!create && (!etagRegex.matches(cursor.etag ?: "") || title != null)) return SyncResult.Failed
        // Each call carries 1 to 12 messages, so an empty list or a list of 13 gives Failed.
        if (messages.size !in 1..12) return SyncResult.Failed
        if (messages.any { !isValidText(it.text) }) return SyncResult.Failed
        return mutateChat(
            companyId = companyId,
            cursor = cursor,
            action = if (create) "create" else "append",
        ) {
            // operationId is sent only on append and is ignored on create.
            if (create) put("sarlavha", title) else operationId?.let { put("operation_id", it) }
            deviceId?.let { put("jarvis_device_id", it) }
            put("xabarlar", buildJsonArray {
                messages.forEach { msg ->
                    add(buildJsonObject {
                        // Roles are written as "user"/"ai", the same pair parseHistory accepts on
                        // the way back.
                        put("r", if (msg.mine) "user" else "ai")
                        put("m", msg.text)
                    })
                }
            })
        }
    }

    /** Deletes the chat behind the cursor; the cursor must carry its current etag. */
    suspend fun deleteHistory(companyId: Long, cursor: ChatCursor): SyncResult =
        mutateChat(companyId = companyId, cursor = cursor, action = "delete") {}

    /**
     * Validates the cursor, posts the common fields plus the block's fields, then maps the reply.
     * 409/404 give Stale. Otherwise success needs isSuccess, a boolean true "ok" and an echoed id
     * equal to cursor.id. A delete then needs "holat" == "missing", while create/append need a
     * valid returned etag, which becomes Saved.
     */
    private suspend fun mutateChat(
        companyId: Long,
        cursor: ChatCursor,
        action: String,
        block: JsonObjectBuilder.() -> Unit,
    ): SyncResult {
        // Repeated here so deleteHistory gets the same id guard as saveHistory.
        if (!externalIdRegex.matches(cursor.id)) return SyncResult.Failed
        // Only create may go without an etag. A delete with a null etag checks "" and fails.
        if (action != "create" && !etagRegex.matches(cursor.etag ?: "")) return SyncResult.Failed
        val result = api.request(
            "/api/agent-ish",
            "POST",
            buildJsonObject {
                put("amal", "suhbat_mutate")
                put("kompaniya_id", companyId)
                put("klient_id", cursor.id)
                put("harakat", action)
                // On create the etag is null, so the key is left out.
                cursor.etag?.let { put("etag", it) }
                block()
            },
        )
        // Checked before the body is read, so a conflict is Stale even when the body is not an
        // object.
        if (result.status == 409 || result.status == 404) return SyncResult.Stale
        val body = result.body as? JsonObject ?: return SyncResult.Failed
        return if (result.isSuccess && body.isOk() &&
            body.getString("id") == cursor.id
        ) if (action == "delete") {
            if (body.getString("holat") == "missing") SyncResult.Deleted else SyncResult.Failed
        } else {
            body.getString("etag")
                ?.takeIf { etagRegex.matches(it) }
                ?.let { SyncResult.Saved(it) }
                ?: SyncResult.Failed
        } else SyncResult.Failed
    }

    /**
     * Suhbatni saqlash natijasi. Bu klass ichida `SyncResult` shu turni bildiradi
     * (zanjir amallarining [uz.anncorp.smeta.core.data.SyncResult] emas).
     */
    sealed interface SyncResult {
        /**
         * The etag returned by the server, which the next append must use.
         */
        data class Saved(val etag: String) : SyncResult
        /** Server 409/404: suhbat boshqa joyda o'zgargan yoki yo'q. */
        data object Stale : SyncResult
        data object Deleted : SyncResult
        data object Failed : SyncResult
    }

    companion object {
        /**
         * Ids are 1 to 40 chars of letters, digits, underscore, dot or hyphen.
         */
        private val externalIdRegex = Regex("^[A-Za-z0-9_.-]{1,40}$")

        /**
         * Exactly 32 lowercase hex chars, so uppercase etags are rejected.
         */
        private val etagRegex = Regex("^[a-f0-9]{32}$")

        /**
         * Numbers and booleans give null, so "id": 5 never equals a string cursor id.
         */
        private fun JsonObject.getString(key: String): String? {
            val primitive = this[key] as? JsonPrimitive ?: return null
            if (!primitive.isString) return null
            return primitive.content
        }

        /**
         * Only the JSON literal true counts. The string "true" gives false.
         */
        private fun JsonObject.isOk(): Boolean {
            val primitive = this["ok"] as? JsonPrimitive ?: return false
            if (primitive.isString) return false
            return primitive.booleanOrNull == true
        }

        /**
         * One bad row, more than 20 rows or a duplicate id discards the whole list. The `return
         * null` inside map leaves parseItems itself because map is inline.
         */
        private fun parseItems(arr: JsonArray): List<ChatInfo>? {
            if (arr.size > 20) return null
            val items = arr.map { element ->
                val row = element as? JsonObject ?: return null
                val id = row.getString("id")?.takeIf { externalIdRegex.matches(it) } ?: return null
                val title = row.getString("sarlavha") ?: return null
                val updated = row.getString("yangilandi") ?: return null
                // The update time must be a valid ISO-8601 offset date-time.
                if (runCatching { OffsetDateTime.parse(updated) }.isFailure) return null
                ChatInfo(id, title, updated)
            }
            // Two rows with id "a" make a set of size 1 against a list of 2, so the result is
            // null.
            return items.takeIf { it.map(ChatInfo::id).toSet().size == it.size }
        }

        /**
         * The envelope must be a success with ok true and a valid "royxat". The "suhbat" part is
         * then checked against the cursor, and any deviation yields null rather than a partial
         * page.
         */
        fun parseHistory(result: ApiResult, cursor: ChatCursor?): HistoryPage? {
            val body = result.body as? JsonObject ?: return null
            if (!result.isSuccess || !body.isOk()) return null
            val items = body["royxat"]?.let { it as? JsonArray }?.let(::parseItems) ?: return null
            // With no cursor, "suhbat" must be an explicit JSON null. A missing key or an object
            // rejects the page.
            if (cursor == null) return if (body["suhbat"] == JsonNull) HistoryPage(items, null) else null
            val chat = body["suhbat"] as? JsonObject ?: return null
            if (chat.getString("id") != cursor.id) return null
            val state = when (chat.getString("holat")) {
                "missing" -> CursorState.Missing
                "same" -> chat.getString("etag")?.takeIf { etagRegex.matches(it) && it == cursor.etag }
                    ?.let { CursorState.Same } ?: return null
                "changed" -> {
                    val etag = chat.getString("etag")?.takeIf { etagRegex.matches(it) } ?: return null
                    val summary = chat.getString("qisqartma")
                    // The summary may be a string or an explicit null. A missing key or a number
                    // rejects the page.
                    if (summary == null && chat["qisqartma"] !is JsonNull) return null
                    // An explicit null gives null messages. A missing key, a non-array or more
                    // than 256 rows rejects the page.
                    val messages = if (chat["xabarlar"] is JsonNull) null else
                        (chat["xabarlar"] as? JsonArray)?.let { rows ->
                            if (rows.size > 256) return null
                            rows.map { row ->
                                val o = row as? JsonObject ?: return null
                                val mine = when (o.getString("r")) { "user" -> true; "ai" -> false; else -> return null }
                                val text = o.getString("m")?.takeIf(::isValidText) ?: return null
                                ChatMsg(mine, text)
                            }
                        } ?: return null
                    // A missing or non-boolean "arxivlangan" counts as false.
                    val archived = (chat["arxivlangan"] as? JsonPrimitive)?.booleanOrNull == true
                    CursorState.Changed(etag, messages, summary, archived, chat.getString("sarlavha"))
                }
                else -> return null
            }
            return HistoryPage(items, state)
        }

        /**
         * Both limits apply. For example, 16,500 ASCII chars pass the 32,000-char limit but fail
         * the 16,000-code-point limit.
         */
        private fun isValidText(value: String): Boolean =
            value.isNotBlank() && value.length <= 32_000 && value.codePointCount(0, value.length) <= 16_000

        /**
         * Build the conversation context: the last (≤6) turns that actually
         * have text, in chronological order, as `{rol, matn}`. Roles use
         * `user`/`assistant`.
         */
        fun buildContext(history: List<ChatMsg>): JsonArray = buildJsonArray {
            // Blank turns are dropped before takeLast, so they take none of the six slots. Each
            // text is trimmed and cut to 500 chars. The role here is "assistant", unlike the "ai"
            // written by saveHistory.
            history
                .filter { it.text.isNotBlank() }
                .takeLast(6)
                .forEach { m ->
                    add(buildJsonObject {
                        put("rol", if (m.mine) "user" else "assistant")
                        put("matn", m.text.trim().take(500))
                    })
                }
        }

        /**
         * Title a chat from its first non-blank user turn, with whitespace
         * collapsed and at most 80 characters.
         */
        fun deriveTitle(messages: List<ChatMsg>): String? =
            messages.firstOrNull { it.mine && it.text.isNotBlank() }
                ?.text
                ?.replace(Regex("\\s+"), " ")
                ?.trim()
                ?.take(80)

        /** Parse the `/api/agent-ish` answer defensively. Never throws. */
        fun parseReply(result: ApiResult): Reply {
            val body = result.body as? JsonObject
            // Prefers "xabar" over "error", and only string values count. It is computed first so
            // Budget, Context and Server can all carry it.
            val serverMessage = (body?.get("xabar") ?: body?.get("error"))
                ?.let { it as? JsonPrimitive }
                ?.takeIf { it.isString }
                ?.content

            // 1) Transport failure: no response from the server.
            if (result.isNetworkError) return Reply.Network

            // 2) Budget — a distinct state, not a context mismatch.
            if (result.status == 402) return Reply.Budget(serverMessage)

            // 3) Success + answer.
            val ok = (body?.get("ok") as? JsonPrimitive)?.content
            // Passes unless "ok" renders as "false". A missing "ok", or any other value, counts as
            // success, while both boolean false and the string "false" stop it.
            if (result.isSuccess && ok != "false") {
                // A non-string or missing "javob" becomes an empty answer.
                val answer = (body?.get("javob") as? JsonPrimitive)
                    ?.takeIf { it.isString }?.content
                    ?.trim()
                    .orEmpty()

                // Any primitive is read by its content, so a non-string "local" still matches.
                val provider = (body?.get("provider") as? JsonPrimitive)?.content
                val model = (body?.get("model") as? JsonPrimitive)?.content
                val isLocal = provider == "local" || model == "local"

                // An empty answer is reported as a generic server reply.
                if (answer.isEmpty()) return Reply.Server(null)
                // Only a non-empty trimmed answer reaches here. It is flagged local when either
                // the provider or the model equals "local".
                return Reply.Answer(text = answer, local = isLocal)
            }

            // 4) 422/403 are treated as a question/context mismatch.
            if (result.status == 422 || result.status == 403) return Reply.Context(serverMessage)

            // 5) Anything else: surface the server reason.
            return Reply.Server(serverMessage)
        }
    }
}
