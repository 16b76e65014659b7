/*
 * Key function returning null for every item, whatever it receives.
 */
package buzz.flicka.app.ui.watchlist

internal object WatchlistGridDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
