package buzz.flicka.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import buzz.flicka.app.ui.settings.SettingsScreen

/**
 * Body of the settings destination; all three callbacks act on the shared controller.
 */
class SettingsComposable(
    private val navController: NavHostController,
) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Unlike onNavigate, onHome leaves Home as the only entry, so there is no screen behind it
        // to go back to.
        SettingsScreen(
            onNavigate = { route -> navController.navigate(route) { launchSingleTop = true } },
            onBack = { navController.popBackStack() },
            onHome = {
                navController.navigate(Screen.Home.route) {
                    // Clears the entire back stack
                    popUpTo(0)
                }
            },
        )
    }
}
