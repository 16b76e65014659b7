/*
 * Shows the continue-watching row as one lazy-list item, passing the current progress list and the
 * selection callback straight through.
 */
package buzz.flicka.app.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import buzz.flicka.app.data.model.WatchProgressItem
import buzz.flicka.app.ui.navigation.Screen

@Composable
fun LazyItemScope.HomeContinueWatchingItem(
    onSelectMovie: (String, Boolean) -> Unit,
    onNavigate: (String) -> Unit,
    continueWatchingList: MutableState<List<WatchProgressItem>>
) {
    // View all opens the genre screen, with the row's title as its route argument.
    HomeContinueWatchingSection(
        continueWatchingList = continueWatchingList.value,
        onSelectMovie = onSelectMovie,
        onViewAll = { onNavigate(Screen.Genre.createRoute("Continue Watching")) }
    )
}
