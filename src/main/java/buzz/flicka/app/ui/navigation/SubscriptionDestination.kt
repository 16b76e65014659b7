package buzz.flicka.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import buzz.flicka.app.ui.subscription.SubscriptionScreen

/**
 * Destination for the subscription plans screen, and for tv_checkout?session=, where its checkout
 * pays for the TV's session.
 */
class SubscriptionDestination(
    private val navController: NavHostController,
) {

    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // Sign-in pushes Auth on top of this screen, so popping Auth returns here.
        SubscriptionScreen(
            onBack = { navController.popBackStack() },
            onSignIn = { navController.navigate(Screen.Auth.route) },
            // Only tv_checkout has "session"; its default, an empty string, buys the plan for this phone.
            sessionId = backStackEntry.arguments?.getString("session")?.takeIf { it.isNotBlank() },
        )
    }
}
