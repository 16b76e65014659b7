package buzz.flicka.app.ui.genre

import buzz.flicka.app.data.model.MovieItem

// Content type of the movie grid's item at an index, read from its movie.
private class ItemContentType(
    private val contentType: (MovieItem) -> Any?,
    private val items: List<MovieItem>,
) : (Int) -> Any? {
    /**
     * Maps the grid index back to its movie; index must be below items.size.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
