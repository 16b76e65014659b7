package buzz.flicka.app.ui.genre

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import buzz.flicka.app.data.model.MovieItem

// Item content of the movie grid: the card of the movie at an index, opening it when tapped.
private class ItemContent(
    private val items: List<MovieItem>,
    private val onSelectMovie: (String, Boolean) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val movie = items[index]
        // Keyed on both callback and movie, so the click action is rebuilt only when either
        // changes between recompositions.
        val onClick = remember(onSelectMovie, movie) {
            GenreMovieClick(onSelectMovie, movie)
        }
        GenreMovieCard(movie, onClick)
    }
}
