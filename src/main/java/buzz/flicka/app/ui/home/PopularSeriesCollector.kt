/*
 * Flow collector that copies each non-empty series list into the given state; an empty emission
 * leaves the previous list showing.
 */
package buzz.flicka.app.ui.home

import androidx.compose.runtime.MutableState
import buzz.flicka.app.data.model.MovieItem
import kotlinx.coroutines.flow.FlowCollector

internal class PopularSeriesCollector(
    private val popularSeries: MutableState<List<MovieItem>>,
) : FlowCollector<List<MovieItem>> {
    override suspend fun emit(list: List<MovieItem>) {
        if (list.isNotEmpty()) popularSeries.value = list
    }
}
