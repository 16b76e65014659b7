/*
 * Draws one WatchlistPosterCard per grid index and shares a single removal mark, removingId,
 * across all cards, so at most one card shows the removing state at once; a long press moves the
 * mark to that card.
 */
package buzz.flicka.app.ui.watchlist

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import buzz.flicka.app.data.catalogue.CatalogueRepository
import buzz.flicka.app.data.model.MovieItem

internal class WatchlistGridItemContent(
    private val items: List<MovieItem>,
    private val catalogueRepo: CatalogueRepository,
    private val onSelectMovie: ((String, Boolean) -> Unit),
    private val removingId: MutableState<String?>,
    private val watchlistItems: MutableState<List<MovieItem>>
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int
    ) {
        val item = items[index]
        val isRemoving = removingId.value == item.id
        WatchlistPosterCard(
            item = item,
            isRemoving = isRemoving,
            onLongPress = { removingId.value = item.id },
            onRemove = {
                removeItem(catalogueRepo, watchlistItems, removingId, item)
            },
            onDismissRemove = { if (removingId.value == item.id) removingId.value = null },
            onClick = { onSelectMovie.invoke(item.id, item.isSeries) }
        )
    }

}

/** Takes the title off the user's watchlist and out of the shown list, and clears the removal mark. */
internal fun removeItem(
    catalogueRepo: CatalogueRepository,
    watchlistItems: MutableState<List<MovieItem>>,
    removingId: MutableState<String?>,
    item: MovieItem
) {
    catalogueRepo.toggleWatchlist(item.id)
    // The filter drops every entry with this id, duplicates included, and assigns a new list so
    // observers of the state see the change.
    watchlistItems.value = watchlistItems.value.filter { it.id != item.id }
    removingId.value = null
}
