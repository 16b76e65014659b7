/*
 * Shows a popular-films row as one lazy-list item built from the start of the full movie list.
 */
package buzz.flicka.app.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import buzz.flicka.app.data.model.MovieItem
import buzz.flicka.app.ui.navigation.Screen

@Composable
fun LazyItemScope.PopularFilmsItem(
    onSelectMovie: (String, Boolean) -> Unit,
    onNavigate: (String) -> Unit,
    allMovies: MutableState<List<MovieItem>>
) {
    // take(10) keeps at most the first ten movies and returns fewer if the list is shorter. View
    // all opens the genre screen under the same title.
    NosFilmsSection(
        title = "Popular on Flicka",
        items = allMovies.value.take(10),
        onSelectMovie = onSelectMovie,
        onViewAll = { onNavigate(Screen.Genre.createRoute("Popular on Flicka")) }
    )
}
