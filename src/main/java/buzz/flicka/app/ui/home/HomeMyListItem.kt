/*
 * Shows the user's saved titles as one lazy-list item.
 */
package buzz.flicka.app.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import buzz.flicka.app.data.model.MovieItem
import buzz.flicka.app.ui.navigation.Screen

@Composable
fun LazyItemScope.HomeMyListItem(
    mySavedMovies: List<MovieItem>,
    onSelectMovie: (String, Boolean) -> Unit,
    onNavigate: (String) -> Unit
) {
    // The list is already resolved by the caller, and view all opens the watchlist screen.
    HomeMyListSection(
        mySavedMovies = mySavedMovies,
        onSelectMovie = onSelectMovie,
        onViewAll = { onNavigate(Screen.Watchlist.route) }
    )
}
