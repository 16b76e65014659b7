/*
 * Lazy-list item that binds the category filter header to the shared selectedCategory state, which
 * the header's selection callback writes directly.
 */
package buzz.flicka.app.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import buzz.flicka.app.ui.navigation.Screen

@Composable
internal fun LazyItemScope.TendancesFilterItem(
    selectedCategory: MutableState<String>,
    onNavigate: (String) -> Unit,
) {
    // View all reads the state when clicked. "All" becomes the "Popular" genre route, and any
    // other category is passed through unchanged.
    TendancesFilterHeader(
        categories = TENDANCES_CATEGORIES,
        selected = selectedCategory.value,
        onCategorySelected = { selectedCategory.value = it },
        onViewAll = {
            val genreParam = selectedCategory.value.takeIf { it != "All" } ?: "Popular"
            onNavigate(Screen.Genre.createRoute(genreParam))
        }
    )
}
