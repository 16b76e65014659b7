/*
 * Binds the community screen into the navigation graph, turning its callbacks into calls on the
 * controller handed in at construction.
 */
package buzz.flicka.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import buzz.flicka.app.ui.community.CommunityScreen

class CommunityComposable(private val navController: NavHostController) {
    @Composable
    operator fun invoke(animatedVisibilityScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        CommunityScreen(
            onItemClick = { id, type -> navController.navigate(Screen.Details.createRoute(id, type)) },
            onNavigate = { route -> navController.navigate(route) { launchSingleTop = true } }
        )
    }
}
