/*
 * Shows the content details screen for one back-stack entry. It reads the content id and series
 * flag from the entry's arguments and turns each screen callback into a call on the shared
 * NavHostController: popping back, or navigating to the player, sign-in, sign-up, subscription or
 * downloads routes.
 */
package buzz.flicka.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import buzz.flicka.app.ui.details.DetailsScreen

/**
 * Destination for the content details screen.
 */
class DetailsDestination(
    private val navController: NavHostController,
) {

    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        val contentId = backStackEntry.arguments?.getString("contentId") ?: ""
        // When the entry has no arguments bundle, the item is treated as a movie, not a series.
        val isSeries = backStackEntry.arguments?.getBoolean("isSeries") ?: false
        DetailsScreen(
            contentId = contentId,
            isSeries = isSeries,
            onBack = { navController.popBackStack() },
            onPlay = { cid, ctype, eid ->
                navController.navigate(Screen.Player.createRoute(cid, ctype, eid))
            },
            onSignIn = { navController.navigate(Screen.Auth.createRoute("signin")) },
            onSubscribe = { navController.navigate(Screen.Subscription.route) },
            onViewDownloads = {
                navController.navigate(Screen.Downloads.route) {
                    // Single-top stops a repeated tap from pushing a second Downloads entry when
                    // that route is already on top.
                    launchSingleTop = true
                }
            },
            onSignUp = { navController.navigate(Screen.Auth.createRoute("signup")) },
        )
    }
}
