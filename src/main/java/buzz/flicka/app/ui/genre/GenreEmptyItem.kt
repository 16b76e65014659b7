/*
 * Grid item for the genre empty state, labelled with the search query in quotes while one is
 * typed, or with the page title otherwise.
 */
package buzz.flicka.app.ui.genre

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue

private class GenreEmptyItem(
    private val pageTitle: String,
    private val searchQueryState: MutableState<String>,
) {
    @Composable
    operator fun LazyGridItemScope.invoke() {
        val searchQuery by searchQueryState
        // A query made only of spaces counts as blank, so it still shows the page title.
        GenreEmptyState(if (searchQuery.isNotBlank()) "\"$searchQuery\"" else pageTitle)
    }

}
