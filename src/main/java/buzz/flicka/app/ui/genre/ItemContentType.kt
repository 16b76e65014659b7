package buzz.flicka.app.ui.genre

import buzz.flicka.app.data.model.MovieItem

// Isolated helper: content-type-object class for the lazy grid items' content type.
private class ItemContentType(
    private val contentType: (MovieItem) -> Any?,
    private val items: List<MovieItem>,
) : (Int) -> Any? {
    /**
     * Maps the grid index back to its movie; index must be below items.size.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
