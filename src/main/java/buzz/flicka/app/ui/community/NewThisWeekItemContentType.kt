/*
 * Gives the content type for an index by applying contentType to that movie.
 */
package buzz.flicka.app.ui.community

import buzz.flicka.app.data.model.MovieItem

internal class NewThisWeekItemContentType(val contentType: (MovieItem) -> Any?, val items: List<MovieItem>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
