/*
 * Shows a titled horizontal row of continue-watching cards built from a shared state list, and
 * turns a tap on any card into a navigation call with that item's link string.
 */
package buzz.flicka.app.ui.downloads

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import buzz.flicka.app.data.model.WatchProgressItem
import buzz.flicka.app.ui.theme.TextPrimary
import buzz.flicka.app.ui.watchlist.ContinueWatchingCard

@Composable
internal fun ContinueWatchingSection(
    onNavigate: (String) -> Unit,
    continueWatchingList: MutableState<List<WatchProgressItem>>,
) {
    Text(
        text = "Continue Watching",
        style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.Bold,
        color = TextPrimary
    )
    // The title and spacer are drawn whatever the list holds, so an empty list leaves the heading
    // above a row with no cards.
    Spacer(modifier = Modifier.height(12.dp))
    LazyRow(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        modifier = Modifier.fillMaxWidth().padding(bottom = 20.dp)
    )
    {
        // The list is read through .value, so assigning a new list to the state refreshes the row.
        // No keys are given, so cards are tracked by position. Each tap computes item.toDeepLink()
        // at that moment and passes the string to onNavigate.
        items(
            items = continueWatchingList.value
        ) { item ->
            ContinueWatchingCard(
                item = item,
                onClick = { onNavigate(item.toDeepLink()) }
            )
        }
    }
}
