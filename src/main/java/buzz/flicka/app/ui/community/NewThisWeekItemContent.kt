/*
 * Holds the per-index composable that draws one NewThisWeekCard for the movie at that index,
 * passing selection clicks on to onSelectMovie.
 */
package buzz.flicka.app.ui.community

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import buzz.flicka.app.data.model.MovieItem

internal class NewThisWeekItemContent(
    val items: List<MovieItem>,
    val onSelectMovie: (String, Boolean) -> Unit
) {
    val content: @Composable LazyItemScope.(Int) -> Unit = { index ->
        NewThisWeekCard(items[index], onSelectMovie)
    }
}
