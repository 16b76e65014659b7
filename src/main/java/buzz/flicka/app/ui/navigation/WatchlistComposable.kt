/*
 * Presents the watchlist as a destination. Selected titles go to the details route built from id
 * and type, extra routes go through a single-top navigate, and back is a stack pop.
 */
package buzz.flicka.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import buzz.flicka.app.ui.watchlist.WatchlistScreen

class WatchlistComposable(private val navController: NavHostController) {
    @Composable
    operator fun invoke(animatedVisibilityScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        WatchlistScreen(
            onSelectMovie = { id, type -> navController.navigate(Screen.Details.createRoute(id, type)) },
            onNavigate = { route -> navController.navigate(route) { launchSingleTop = true } },
            onBack = { navController.popBackStack() }
        )
    }
}
