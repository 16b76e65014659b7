/*
 * Shows the onboarding screen and leaves it for Home on either of its two actions, get started or
 * skip, which navigate the same way.
 */
package buzz.flicka.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import buzz.flicka.app.ui.splash.SplashOnboardingScreen

/**
 * Destination for the first-time user splash / onboarding screen.
 */
class SplashDestination(
    private val navController: NavHostController,
) {

    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        SplashOnboardingScreen(
            onGetStarted = {
                navController.navigate(Screen.Home.route) {
                    // Popping up to Splash inclusively removes onboarding from the back stack, so
                    // back on Home does not return to it. The same rule is repeated for skip.
                    popUpTo(Screen.Splash.route) { inclusive = true }
                }
            },
            onSkip = {
                navController.navigate(Screen.Home.route) {
                    popUpTo(Screen.Splash.route) { inclusive = true }
                }
            },
        )
    }
}
