/*
 * Shows the DJ list as a destination. A tapped DJ's id becomes a profile route through
 * Screen.DJProfile, and any other route is pushed single-top.
 */
package buzz.flicka.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import buzz.flicka.app.ui.djs.DJsScreen

class DJsComposable(private val navController: NavHostController) {
    @Composable
    operator fun invoke(animatedVisibilityScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        DJsScreen(
            onDJClick = { djId -> navController.navigate(Screen.DJProfile.createRoute(djId)) },
            onNavigate = { route -> navController.navigate(route) { launchSingleTop = true } }
        )
    }
}
