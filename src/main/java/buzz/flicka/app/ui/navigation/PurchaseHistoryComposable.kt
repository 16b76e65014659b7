/*
 * Hosts the purchase history screen, passing its route requests to the NavHostController and
 * popping the stack when it asks to go back.
 */
package buzz.flicka.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import buzz.flicka.app.ui.history.PurchaseHistoryScreen

class PurchaseHistoryComposable(
    private val navController: NavHostController,
) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // launchSingleTop keeps a repeated request for the current route from stacking a duplicate
        // entry.
        PurchaseHistoryScreen(
            onNavigate = { route -> navController.navigate(route) { launchSingleTop = true } },
            onBack = { navController.popBackStack() },
        )
    }
}
