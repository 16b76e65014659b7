package buzz.flicka.app.ui.genre

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import buzz.flicka.app.data.model.MovieItem

// Span of the movie grid's item at an index, read from its movie.
private class ItemSpan(
    private val span: (LazyGridItemSpanScope, MovieItem) -> GridItemSpan,
    private val items: List<MovieItem>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The grid's item count must match items.size; an index outside it makes items[index] throw.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
