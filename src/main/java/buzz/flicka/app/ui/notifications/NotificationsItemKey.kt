/*
 * Maps a list index to its item's key through the given function.
 */
package buzz.flicka.app.ui.notifications

class NotificationsItemKey(
    val key: (NotificationItem) -> Any,
    val items: List<NotificationItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
