/*
 * Stores the repository's trailers in shared state and then clears the loading flag; if
 * getTrailers throws, isLoading keeps its value.
 */
package buzz.flicka.app.ui.trailers

import androidx.compose.runtime.MutableState
import buzz.flicka.app.data.catalogue.CatalogueRepository
import buzz.flicka.app.data.model.TrailerItem

internal suspend fun loadTrailers(
    repository: CatalogueRepository,
    trailers: MutableState<List<TrailerItem>>,
    isLoading: MutableState<Boolean>
) {
    trailers.value = repository.getTrailers()
    isLoading.value = false
}
