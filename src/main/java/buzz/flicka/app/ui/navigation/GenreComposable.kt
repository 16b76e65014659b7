/*
 * Hosts the genre screen for a route that carries a genre argument. Movie picks go to the details
 * route, other routes go through a single-top navigate, and back presses pop the stack.
 */
package buzz.flicka.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import buzz.flicka.app.ui.genre.GenreScreen

class GenreComposable(private val navController: NavHostController) {
    @Composable
    operator fun invoke(animatedVisibilityScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // With no arguments bundle or no genre key, the screen opens on "All".
        val genre = backStackEntry.arguments?.getString("genre") ?: "All"
        GenreScreen(
            genre = genre,
            onSelectMovie = { id, type -> navController.navigate(Screen.Details.createRoute(id, type)) },
            onNavigate = { route -> navController.navigate(route) { launchSingleTop = true } },
            onBack = { navController.popBackStack() }
        )
    }
}
