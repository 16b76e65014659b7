/*
 * Shows the shared bottom bar with the home route marked as current and passes route taps to the
 * caller.
 */
package buzz.flicka.app.ui.home

import androidx.compose.runtime.Composable
import buzz.flicka.app.ui.navigation.FlickaBottomBar
import buzz.flicka.app.ui.navigation.Screen

@Composable
internal fun HomeBottomBar(
    onNavigate: (String) -> Unit,
) {
    FlickaBottomBar(currentRoute = Screen.Home.route, onNavigate = onNavigate)
}
