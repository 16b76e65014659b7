/*
 * Shows the home screen and turns its callbacks into navigation: selected content opens its
 * details route, and other route strings open as single top.
 */
package buzz.flicka.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import buzz.flicka.app.ui.home.HomeScreen

// Content of the home destination in the nav graph.
internal class HomeDestination(
    private val navController: NavHostController
) {
    /**
     * Takes the animation scope and back-stack entry that a nav-graph composable destination
     * supplies.
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        HomeScreen(
            { contentId: String, isSeries: Boolean ->
                navController.navigate(Screen.Details.createRoute(contentId, isSeries))
            },
            { route: String ->
                navController.navigate(route) {
                    launchSingleTop = true
                }
            }
        )
    }
}
