/*
 * Suspends while collecting the catalogue series flow through a PopularSeriesCollector, so empty
 * emissions never clear the popular series state.
 */
package buzz.flicka.app.ui.home

import androidx.compose.runtime.MutableState
import buzz.flicka.app.data.catalogue.CatalogueRepository
import buzz.flicka.app.data.model.MovieItem

internal suspend fun loadPopularSeries(
    catalogueRepo: CatalogueRepository,
    popularSeries: MutableState<List<MovieItem>>,
) {
    catalogueRepo.seriesFlow.collect(
        PopularSeriesCollector(popularSeries)
    )
}
