/*
 * Draws one entry of a ranked most-viewed list inside a lazy list. It takes the movie at the given
 * index, reads its watcher count from an observable map, and shows a row with that movie's rank.
 * Below the row it adds a divider, judged against the length of mostViewedMovies.
 */
package buzz.flicka.app.ui.community

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import buzz.flicka.app.data.model.MovieItem
import buzz.flicka.app.ui.theme.dividerDark

class MostViewedItemContent(
    private val items: List<MovieItem>,
    private val watcherCounts: SnapshotStateMap<String, Int>,
    private val onSelectMovie: (String, Boolean) -> Unit,
    private val mostViewedMovies: MutableState<List<MovieItem>>,
) {
    @Composable
    operator fun LazyItemScope.invoke(idx: Int) {
        // Throws if idx is outside items, so the caller must keep indices within that list.
        val movie = items[idx]
        // Reading the snapshot map during composition makes this row recompose when the count
        // changes. A missing id shows 0.
        val watchers = watcherCounts[movie.id]
        // Rank is 1-based, so idx 0 shows rank 1.
        MostViewedRow(
            rank = idx + 1,
            movie = movie,
            watcherCount = watchers ?: 0,
            onClick = onSelectMovie,
        )

        // Separator between rows, omitted after the last one
        if (idx < mostViewedMovies.value.lastIndex) {
            HorizontalDivider(
                modifier = Modifier.padding(horizontal = 16.dp),
                thickness = 0.5.dp,
                color = dividerDark,
            )
        }
    }
}
