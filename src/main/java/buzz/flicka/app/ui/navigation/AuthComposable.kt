/*
 * Maps an auth back-stack entry to AuthScreen, choosing sign-up or sign-in from its "mode"
 * argument. On success and on dismissal alike, it returns to the previous screen or falls back to
 * Home.
 */
package buzz.flicka.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import buzz.flicka.app.ui.auth.AuthScreen

class AuthComposable(
    private val navController: NavHostController,
) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // A missing argument means sign-in, and so does any value other than "signup", such as
        // "register".
        val mode = backStackEntry.arguments?.getString("mode") ?: "signin"
        AuthScreen(
            isSignUp = mode == "signup",
            onAuthenticated = {
                if (navController.previousBackStackEntry != null) {
                    navController.popBackStack()
                } else {
                    // With nothing below to pop back to, Home replaces the auth entry, so Back
                    // from Home can't reopen auth.
                    navController.navigate(Screen.Home.route) {
                        popUpTo(Screen.Auth.route) { inclusive = true }
                    }
                }
            },
            onDismiss = {
                if (navController.previousBackStackEntry != null) {
                    navController.popBackStack()
                } else {
                    navController.navigate(Screen.Home.route) {
                        popUpTo(Screen.Auth.route) { inclusive = true }
                    }
                }
            },
        )
    }
}
