/*
 * Hosts the search screen and maps its callbacks onto the NavHostController: a chosen title opens
 * its details route, back pops the stack, and other requested routes are navigated to.
 */
package buzz.flicka.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import buzz.flicka.app.ui.search.SearchScreen

/**
 * Destination for the search screen.
 */
class SearchDestination(private val navController: NavHostController) {

    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // Only routes passed through onNavigate use launchSingleTop, so repeated navigation to the
        // top route adds no duplicate. Details navigation pushes normally, so several detail
        // entries can stack.
        SearchScreen(
            onSelectMovie = { contentId, isSeries ->
                navController.navigate(Screen.Details.createRoute(contentId, isSeries))
            },
            onNavigate = { route ->
                navController.navigate(route) { launchSingleTop = true }
            },
            onBack = { navController.popBackStack() },
        )
    }
}
