/*
 * Builds the DJ profile destination from the back stack entry's arguments and wires its movie
 * selection, back and route callbacks to the held controller.
 */
package buzz.flicka.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import buzz.flicka.app.ui.djs.DJProfileScreen

class DJProfileComposable(private val navController: NavHostController) {
    @Composable
    operator fun invoke(animatedVisibilityScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // If the arguments bundle or the djId key is missing, this yields an empty string, which
        // is still passed to the screen instead of stopping here.
        val djId = backStackEntry.arguments?.getString("djId") ?: ""
        DJProfileScreen(
            djId = djId,
            onSelectMovie = { id, type -> navController.navigate(Screen.Details.createRoute(id, type)) },
            onBack = { navController.popBackStack() },
            onNavigate = { route -> navController.navigate(route) { launchSingleTop = true } }
        )
    }
}
