/*
 * Maps a list index to a content type by applying contentType to items[index].
 */
package buzz.flicka.app.ui.watchlist

internal class WatchlistListContentType(
    private val contentType: (item: Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }

}
