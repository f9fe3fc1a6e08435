package uz.anncorp.smeta.core.data

import kotlinx.serialization.Serializable

// ─── Chat ──────────────────────────────────────────────

@Serializable
data class ChatMsg(val mine: Boolean, val text: String)
