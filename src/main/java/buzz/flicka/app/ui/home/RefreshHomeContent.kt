/*
 * Reloads the home screen's data. It raises the refreshing flag, asks the repository to refresh,
 * fetches every home list, publishes them into the shared holders, then lowers the flag.
 */
package buzz.flicka.app.ui.home

import androidx.compose.runtime.MutableState

import buzz.flicka.app.data.catalogue.CatalogueRepository
import buzz.flicka.app.data.model.DJItem
import buzz.flicka.app.data.model.MovieItem
import buzz.flicka.app.data.model.WatchProgressItem

internal suspend fun refreshHomeContent(
    repository: CatalogueRepository,
    isRefreshing: MutableState<Boolean>,
    heroMovies: MutableState<List<MovieItem>>,
    topDJs: MutableState<List<DJItem>>,
    allMovies: MutableState<List<MovieItem>>,
    popularSeries: MutableState<List<MovieItem>>,
    continueWatchingList: MutableState<List<WatchProgressItem>>
) {
    isRefreshing.value = true
    try {
        // All five lists are fetched before any holder is written. If the refresh or any fetch
        // throws, every list keeps its previous value.
        repository.refresh()
        // Reload all home data
        val newHeroMovies = repository.getHeroMovies()
        val newTopDJs = repository.getTopDJs()
        val newAllMovies = repository.getAllMovies()
        val newPopularSeries = repository.getPopularDJSeries()
        val newContinueWatching = repository.getContinueWatching()
        heroMovies.value = newHeroMovies
        topDJs.value = newTopDJs
        allMovies.value = newAllMovies
        popularSeries.value = newPopularSeries
        continueWatchingList.value = newContinueWatching
    } catch (_: Exception) {
        // silent
    }
    // Runs after success and after a caught exception, so the refreshing flag clears either way.
    isRefreshing.value = false
}
