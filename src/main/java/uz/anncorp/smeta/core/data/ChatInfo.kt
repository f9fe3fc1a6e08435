package uz.anncorp.smeta.core.data

/** Suhbatlar ro'yxatidagi bitta suhbat; [updated] ISO offset vaqt. */
data class ChatInfo(val id: String, val title: String, val updated: String)
