package buzz.flicka.app.ui.home

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import buzz.flicka.app.data.model.MovieItem
import buzz.flicka.app.ui.common.MovieCard

/**
 * Draws one grid cell, a full-width MovieCard for items[index]. A tap passes that movie's id and
 * isSeries to onSelectMovie.
 */
class MasonryItemContent(private val items: List<MovieItem>, private val onSelectMovie: (movieId: String, isSeries: Boolean) -> Unit) {
    @Composable
    operator fun LazyGridItemScope.invoke(index: Int) {
        // This uses the list captured at construction. If the grid was given a longer list,
        // this lookup throws.
        val item = items[index]
        // The card's poster is 190.dp tall, while its modifier stretches it to the full cell
        // width. The tap handler is built again when the callback or the item
        // instance changes, so a reused cell never reports the previous movie's id.
        MovieCard(
            item,
            { onSelectMovie(item.id, item.isSeries) },
            Modifier.fillMaxWidth(),
            190.dp,
        )
    }
}
