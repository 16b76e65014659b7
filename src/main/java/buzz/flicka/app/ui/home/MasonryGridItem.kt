/*
 * Lazy-list item that passes the filtered movie list and the selection callback straight to
 * MasonryMovieGrid, adding no logic of its own.
 */
package buzz.flicka.app.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import buzz.flicka.app.data.model.MovieItem

@Composable
internal fun LazyItemScope.MasonryGridItem(
    filteredMovies: List<MovieItem>,
    onSelectMovie: (String, Boolean) -> Unit,
) {
    MasonryMovieGrid(
        movies = filteredMovies,
        onSelectMovie = onSelectMovie,
    )
}
