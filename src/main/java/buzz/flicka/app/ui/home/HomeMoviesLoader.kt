/*
 * Suspends while collecting the catalogue movie flow, handing each emission to a
 * HomeMoviesCollector that updates the given all-movies and hero states.
 */
package buzz.flicka.app.ui.home

import androidx.compose.runtime.MutableState
import buzz.flicka.app.data.catalogue.CatalogueRepository
import buzz.flicka.app.data.model.MovieItem

internal suspend fun loadHomeMovies(
    catalogueRepo: CatalogueRepository,
    allMovies: MutableState<List<MovieItem>>,
    heroMovies: MutableState<List<MovieItem>>,
) {
    catalogueRepo.moviesFlow.collect(
        HomeMoviesCollector(allMovies, heroMovies)
    )
}
