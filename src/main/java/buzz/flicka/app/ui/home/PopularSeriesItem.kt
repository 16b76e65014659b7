/*
 * Lazy-list item showing the popular series row. Picking a series calls onSelectMovie with that
 * series' id and true. View all navigates to the genre route for "DJ Series".
 */
package buzz.flicka.app.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import buzz.flicka.app.data.model.MovieItem
import buzz.flicka.app.ui.navigation.Screen

@Composable
internal fun LazyItemScope.PopularSeriesItem(
    onSelectMovie: (String, Boolean) -> Unit,
    onNavigate: (String) -> Unit,
    popularSeries: MutableState<List<MovieItem>>,
) {
    SeriesSection(
        series = popularSeries.value,
        onMovieSelected = { movie -> onSelectMovie(movie.id, true) },
        onViewAll = { onNavigate(Screen.Genre.createRoute("DJ Series")) }
    )
}
