package buzz.flicka.app.ui.search

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import buzz.flicka.app.data.model.MovieItem

/**
 * Renders one poster card for items[index]. An index outside items throws before anything is
 * drawn.
 */
@Composable
fun LazyGridItemScope.MovieGridItem(
    items: List<MovieItem>,
    index: Int,
    onSelectMovie: (String, Boolean) -> Unit,
) {
    val item = items[index]

    // The click handler is recreated only when the callback or the item changes.
    val onClick = remember(onSelectMovie, item) {
        SearchResultClick(onSelectMovie, item)
    }
    SearchPosterCard(item, onClick)
}
