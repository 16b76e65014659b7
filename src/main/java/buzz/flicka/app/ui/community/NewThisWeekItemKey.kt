/*
 * Gives the key for an index by applying key to its movie.
 */
package buzz.flicka.app.ui.community

import buzz.flicka.app.data.model.MovieItem

internal class NewThisWeekItemKey(val key: (MovieItem) -> Any, val items: List<MovieItem>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
