/*
 * Fills a 300 dp modal drawer sheet with the drawer menu. It wraps navigation so that picking a
 * route also closes the drawer, and it gives the menu a separate close-only callback.
 */
package buzz.flicka.app.ui.home

import androidx.compose.foundation.layout.width
import androidx.compose.material3.DrawerState
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import buzz.flicka.app.ui.theme.drawerBackground
import buzz.flicka.app.ui.theme.textPrimary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun HomeDrawerContent(
    scope: CoroutineScope,
    drawerState: DrawerState,
    onNavigate: (String) -> Unit,
) {
    ModalDrawerSheet(
        modifier = Modifier.width(300.dp),
        drawerContainerColor = drawerBackground,
        drawerContentColor = textPrimary,
    ) {
        // The lambda is remembered against its three inputs, so it is rebuilt only when one of
        // them changes. The close is launched rather than awaited, so navigation starts while the
        // drawer is still closing.
        val onNavigateAndClose = remember(scope, drawerState, onNavigate) {
            { route: String ->
                scope.launch { drawerState.close() }
                onNavigate(route)
            }
        }
        val onClose = remember<() -> Unit>(scope, drawerState) {
            {
                scope.launch { drawerState.close() }
            }
        }
        DrawerMenuContent(onNavigateAndClose, onClose)
    }
}
