/*
 * Builds one lazy-list item for the Trending Right Now section: a header, a horizontal row of
 * trending movie cards, and spacing, with a 24 dp gap after the row where New This Week uses 12
 * dp. The row takes one read of trendingMovies and passes that list, together with the shared
 * watcherCounts map, to both the content-type lookup and the card content.
 */
package buzz.flicka.app.ui.community

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import buzz.flicka.app.data.model.MovieItem

internal class TrendingSectionItem(
    val onSelectMovie: (String, Boolean) -> Unit,
    val trendingMovies: MutableState<List<MovieItem>>,
    val watcherCounts: SnapshotStateMap<String, Int>
) {
    val content: @Composable LazyItemScope.() -> Unit = {
        CommunitySectionHeader("Trending Right Now", "\ud83d\udd25")
        Spacer(Modifier.height(10.dp))
        LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            val movies = trendingMovies.value
            // With a null key, items are keyed by their position. The count is taken from the same
            // list the card content indexes, so each index stays in range.
            items(
                movies.size,
                null,
                TrendingItemContentType(TrendingNullContentType, movies),
                TrendingItemContent(movies, watcherCounts, onSelectMovie).content
            )
        }
        Spacer(Modifier.height(24.dp))
    }
}
