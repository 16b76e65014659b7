/*
 * Holds the per-index composable for the trending row: it takes the movie at the index and draws a
 * TrendingMovieCard with that movie's watcher count.
 */
package buzz.flicka.app.ui.community

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import buzz.flicka.app.data.model.MovieItem

internal class TrendingItemContent(
    val items: List<MovieItem>,
    val watcherCounts: SnapshotStateMap<String, Int>,
    val onSelectMovie: (String, Boolean) -> Unit
) {
    /**
     * Reading the snapshot map during composition means a change to a movie's count can redraw its
     * card.
     */
    val content: @Composable LazyItemScope.(Int) -> Unit = { index ->
        val item = items[index]
        // Movies without a known watcher count show zero watchers
        TrendingMovieCard(item, watcherCounts[item.id] ?: 0, onSelectMovie)
    }
}
