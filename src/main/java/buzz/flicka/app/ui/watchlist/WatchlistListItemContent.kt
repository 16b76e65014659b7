/*
 * Renders the WatchProgressItem at each list index with ContinueWatchingCard; a click passes the
 * item's contentId and isSeries to onSelectMovie, and no removal state is kept.
 */
package buzz.flicka.app.ui.watchlist

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import buzz.flicka.app.data.model.WatchProgressItem

internal class WatchlistListItemContent(
    private val items: List<WatchProgressItem>,
    private val onSelectMovie: ((String, Boolean) -> Unit)
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val item = items[index]
        ContinueWatchingCard(
            item = item,
            onClick = { onSelectMovie.invoke(item.contentId, item.isSeries) }
        )
    }

}
