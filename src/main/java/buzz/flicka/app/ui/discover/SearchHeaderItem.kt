/*
 * Draws the heading above the search list: a count of titles when results are shown, otherwise a
 * fixed "Top Searches" label.
 */
package buzz.flicka.app.ui.discover

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import buzz.flicka.app.data.model.MovieItem
import buzz.flicka.app.ui.theme.TextPrimary

internal class SearchHeaderItem(
    private val isDisplayingResults: Boolean,
    private val searchResultsState: MutableState<List<MovieItem>>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The count is the size of the shared results list, so an empty set reads "0 Titles
        // Found". Its state is read only in results mode, and the flag is fixed for each instance.
        Text(
            text = if (isDisplayingResults) "${searchResultsState.value.size} Titles Found" else "Top Searches",
            modifier = Modifier.padding(
                horizontal = 16.dp,
                vertical = 8.dp
            ),
            color = TextPrimary,
            style = MaterialTheme.typography.titleMedium
        )
    }
}
