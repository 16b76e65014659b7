/*
 * Hosts the trailers screen, mapping its back, generic route and details requests onto the
 * NavHostController.
 */
package buzz.flicka.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import buzz.flicka.app.ui.trailers.TrailersScreen

class TrailersComposable(
    private val navController: NavHostController,
) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Generic routes open single-top. Details routes are built from the content id and series
        // flag and pushed plainly, so each opened title stacks a new entry.
        TrailersScreen(
            onBack = { navController.popBackStack() },
            onNavigate = { route -> navController.navigate(route) { launchSingleTop = true } },
            onDetails = { contentId, isSeries ->
                navController.navigate(Screen.Details.createRoute(contentId, isSeries))
            },
        )
    }
}
