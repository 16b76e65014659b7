package buzz.flicka.app.ui.home

import androidx.compose.runtime.MutableState
import buzz.flicka.app.data.model.MovieItem
import kotlinx.coroutines.flow.FlowCollector

internal class HomeMoviesCollector(
    private val allMovies: MutableState<List<MovieItem>>,
    private val heroMovies: MutableState<List<MovieItem>>,
) : FlowCollector<List<MovieItem>> {
    override suspend fun emit(list: List<MovieItem>) {
        // An empty emission is ignored, so the movies and hero already on screen stay in place.
        if (list.isNotEmpty()) {
            allMovies.value = list
            // Hero shows up to five new movies, falling back to the first five.
            heroMovies.value = list.filter { it.isNew }.take(5).ifEmpty { list.take(5) }
        }
    }
}
