/*
 * Maps a single session request onto one of four SessionState outcomes: transport failure,
 * rejected authorization, valid session, or anything else. The class keeps no state between calls.
 */
package uz.anncorp.smeta.core.data

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromJsonElement

/**
 * `GET /api/sessiya` javobini [SessionState] ga aylantiradi.
 * Muvaffaqiyatli, lekin yaroqsiz yoki `ok` bo'lmagan javob [SessionState.ServerError] hisoblanadi.
 */
class SessionFetcher(
    private val client: ApiService,
    private val json: Json,
) {
    suspend fun fetchSessionState(): SessionState {
        val r = client.request("/api/sessiya")
        // The branches are checked in order: network error, then unauthorized, then success. A
        // response flagged with more than one of these resolves to the earliest matching branch.
        return when {
            r.isNetworkError -> SessionState.Offline
            r.isUnauthorized -> SessionState.Unauthorized
            r.isSuccess -> {
                // A decode exception becomes null, so a malformed body or a missing body yields
                // ServerError, the same as ok=false.
                val info = r.body?.let { runCatching { json.decodeFromJsonElement<SessionInfo>(it) }.getOrNull() }
                if (info != null && info.ok) SessionState.Valid(info) else SessionState.ServerError
            }
            else -> SessionState.ServerError
        }
    }
}
