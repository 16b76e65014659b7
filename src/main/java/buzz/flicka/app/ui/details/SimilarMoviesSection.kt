/*
 * Draws the details screen's row of related titles from similarMovies and, on a tap, writes the
 * chosen title into state holders that the caller owns and reads. Nothing here fetches data. It
 * only reads similarMovies and writes activeContentId, activeIsSeries and selectedTab, so the
 * caller must read those for a tap to have any effect.
 */
package buzz.flicka.app.ui.details

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import buzz.flicka.app.data.model.MovieItem
import buzz.flicka.app.ui.common.MovieCard
import buzz.flicka.app.ui.theme.textPrimary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * "More Like This" row of the details screen. A tap opens that title in place: the active id and
 * type change, so the screen reloads, returns to the first tab and scrolls back to the top.
 */
@Composable
internal fun SimilarMoviesSection(
    similarMovies: MutableState<List<MovieItem>>,
    activeContentId: MutableState<String>,
    activeIsSeries: MutableState<Boolean>,
    scope: CoroutineScope,
    listState: LazyListState,
    selectedTab: MutableIntState
) {
    // The horizontal padding is on the whole column, so the heading and the first card share the
    // same 16dp left edge.
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
        Text(
            text = "More Like This",
            color = textPrimary,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium
        )
        Spacer(Modifier.height(12.dp))
        // Cards sit 10dp apart and each is fixed at 110dp wide, so the row scrolls once the list
        // is wider than the screen.
        LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Items are keyed by id, so each id may appear only once, since a lazy list rejects
            // duplicate keys. The scroll is launched in the caller's scope because
            // animateScrollToItem suspends and the click callback cannot. An empty list draws only
            // the heading.
            items(similarMovies.value, key = { it.id }) { similar ->
                MovieCard(
                    movie = similar,
                    onClick = {
                        activeContentId.value = similar.id
                        activeIsSeries.value = similar.isSeries
                        selectedTab.intValue = 0
                        scope.launch { listState.animateScrollToItem(0) }
                    },
                    modifier = Modifier.width(110.dp),
                    posterHeight = 160.dp
                )
            }
        }
    }
}
