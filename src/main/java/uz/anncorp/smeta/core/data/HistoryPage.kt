package uz.anncorp.smeta.core.data

/** `suhbat_sync` javobi: suhbatlar ro'yxati va kursor suhbatining holati (kursorsiz null). */
data class HistoryPage(val items: List<ChatInfo>, val state: CursorState?)
