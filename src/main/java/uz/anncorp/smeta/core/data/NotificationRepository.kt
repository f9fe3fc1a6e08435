package uz.anncorp.smeta.core.data

class NotificationRepository(private val apiClient: ApiService) {

    /**
     * Null = network or server error, not an empty inbox.
     */
    suspend fun fetchNotifications(limit: Int = 100, unreadOnly: Boolean = false): NotificationList? {
        val r = apiClient.request(
            "/api/hujjat-aylanish?bolim=bildirishnomalar" +
                "&limit=$limit${if (unreadOnly) "&oqilmagan=1" else ""}"
        )
        if (!r.isSuccess) return null
        return parseInboxPage(r.body)
    }

    /**
     * Asks for a single item only to read the unread total from the page. Null means the request
     * failed, not zero unread.
     */
    suspend fun fetchUnreadCount(): Int? = fetchNotifications(limit = 1)?.unread

    /** Marks exactly the given notification ids as read. */
    suspend fun markAsRead(ids: List<Long>): Boolean {
        // An empty id list counts as success without any request.
        if (ids.isEmpty()) return true
        val r = apiClient.request(
            "/api/hujjat-aylanish", "POST", buildMarkReadBody(ids)
        )
        return r.isSuccess
    }
}
