package uz.anncorp.smeta.core.data

/** Bildirishnomalar ro'yxati + o'qilmaganlar soni. */
data class NotificationList(val items: List<NotificationItem>, val unread: Int)
