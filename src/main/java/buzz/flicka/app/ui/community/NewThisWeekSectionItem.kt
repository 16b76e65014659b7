/*
 * Builds one lazy-list item for the New This Week section: a header, a horizontal row of cards for
 * the movies held in newThisWeek, and spacing above and below. The row reads the state's list once
 * and hands that same list to both the content-type lookup and the card content, so the count and
 * every index refer to one list.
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import buzz.flicka.app.data.model.MovieItem

internal class NewThisWeekSectionItem(
    val onSelectMovie: (String, Boolean) -> Unit,
    val newThisWeek: MutableState<List<MovieItem>>
) {
    val content: @Composable LazyItemScope.() -> Unit = {
        CommunitySectionHeader("New This Week", "\u2728")
        Spacer(Modifier.height(10.dp))
        LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            val movies = newThisWeek.value
            // With a null key, the row's items are keyed by their position. The count comes from
            // the same list the lookups index into, so each index stays in range. Every content
            // type is null.
            items(
                movies.size,
                null,
                NewThisWeekItemContentType(NewThisWeekNullContentType, movies),
                NewThisWeekItemContent(movies, onSelectMovie).content
            )
        }
        Spacer(Modifier.height(12.dp))
    }
}
