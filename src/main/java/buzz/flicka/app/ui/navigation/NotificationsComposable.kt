/*
 * Connects the notifications screen to the controller held at construction. It reads no route
 * arguments and only offers onward navigation and back.
 */
package buzz.flicka.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import buzz.flicka.app.ui.notifications.NotificationsScreen

class NotificationsComposable(private val navController: NavHostController) {
    @Composable
    operator fun invoke(animatedVisibilityScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        NotificationsScreen(
            onNavigate = { route -> navController.navigate(route) { launchSingleTop = true } },
            onBack = { navController.popBackStack() }
        )
    }
}
