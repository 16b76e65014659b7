/*
 * Lazy-list item for the top DJs row. Selecting a DJ opens that DJ's profile route, built from its
 * id, and View all opens the DJs list route.
 */
package buzz.flicka.app.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import buzz.flicka.app.data.model.DJItem
import buzz.flicka.app.ui.navigation.Screen

@Composable
internal fun LazyItemScope.TopDjsItem(topDJs: MutableState<List<DJItem>>, onNavigate: (String) -> Unit) {
    TopDJsRowSection(
        djs = topDJs.value,
        onDjSelected = { djId -> onNavigate(Screen.DJProfile.createRoute(djId)) },
        onViewAll = { onNavigate(Screen.DJs.route) }
    )
}
