/*
 * Maps a list index to its item's content type through the given function.
 */
package buzz.flicka.app.ui.notifications

class NotificationsItemContentType(
    val contentType: (NotificationItem) -> Any?,
    val items: List<NotificationItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
