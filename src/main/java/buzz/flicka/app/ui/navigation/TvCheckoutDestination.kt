package buzz.flicka.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import buzz.flicka.app.ui.subscription.SubscriptionScreen

/**
 * Destination for tv_checkout?session=: the plans screen, its checkout paying for the TV's session.
 */
class TvCheckoutDestination(
    private val navController: NavHostController,
) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // The route's "session" defaults to an empty string: then the plan is bought for this phone.
        SubscriptionScreen(
            onBack = { navController.popBackStack() },
            onSignIn = { navController.navigate(Screen.Auth.route) },
            sessionId = backStackEntry.arguments?.getString("session")?.takeIf { it.isNotBlank() },
        )
    }
}
