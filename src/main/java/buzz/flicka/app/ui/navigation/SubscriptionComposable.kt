/*
 * Hosts the subscription screen, popping the stack on Back and pushing the auth route on sign-in.
 */
package buzz.flicka.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import buzz.flicka.app.ui.subscription.SubscriptionScreen

class SubscriptionComposable(
    private val navController: NavHostController,
) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Sign-in pushes the auth route on top without popping, so AuthComposable sees a previous
        // entry and pops back here when the user finishes.
        SubscriptionScreen(
            onBack  = { navController.popBackStack() },
            onSignIn = { navController.navigate(Screen.Auth.route) },
        )
    }
}
