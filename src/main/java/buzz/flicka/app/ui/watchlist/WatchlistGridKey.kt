/*
 * Maps a grid index to a key by applying key to items[index].
 */
package buzz.flicka.app.ui.watchlist

internal class WatchlistGridKey(private val key: (item: Any) -> Any, private val items: List<Any>) :
    (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }
}
