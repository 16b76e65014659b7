package buzz.flicka.app.ui.notifications

/**
 * timeAgo is display text kept apart from time, which is 0 when not supplied.
 */
data class NotificationItem(
    val id             : String,
    val type           : NotificationType,
    val title          : String,
    val message        : String,
    val timeAgo        : String,
    val isRead         : Boolean,
    val group          : String,
    val time           : Long    = 0L,
    val link           : String? = null,
    val movieTitle     : String? = null,
    val movieId        : String? = null
)
