package buzz.flicka.app.ui.search

import androidx.compose.runtime.MutableState
import buzz.flicka.app.data.catalogue.CatalogueRepository
import buzz.flicka.app.data.model.MovieItem

// Each non-empty movie emission is combined with all series into the searchable content.
internal suspend fun collectMovies(
    catalogueRepo: CatalogueRepository,
    allContent: MutableState<List<MovieItem>>
) {
    // Collection suspends for as long as the flow runs; empty emissions keep the previously
    // published content.
    catalogueRepo.moviesFlow.collect { cached ->
        if (cached.isNotEmpty()) {
            // Series are only re-read when movies emit.
            val cachedSeries = catalogueRepo.getAllSeries()
            allContent.value = cached + cachedSeries
        }
    }
}
