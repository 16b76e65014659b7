/*
 * Hosts the TV pairing approval screen, reading the pairing code and id from the route arguments.
 * It wires the screen's home, back and sign-in actions to the NavHostController.
 */
package buzz.flicka.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import buzz.flicka.app.ui.tvpair.TVPairApprovalScreen

class TvPairApprovalComposable(
    private val navController: NavHostController,
) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Absent arguments become empty strings, so the screen always receives non-null values.
        val code = backStackEntry.arguments?.getString("code").orEmpty()
        val pairingId = backStackEntry.arguments?.getString("pairingId").orEmpty()
        TVPairApprovalScreen(
            code = code,
            pairingId = pairingId,
            onHome = {
                navController.navigate(Screen.Home.route) {
                    // If Home is on the stack, this removes it and everything above it before
                    // pushing Home again, leaving one Home after approval.
                    popUpTo(Screen.Home.route) { inclusive = true }
                }
            },
            onBack = { navController.popBackStack() },
            onSignIn = { navController.navigate(Screen.Auth.createRoute("signin")) },
        )
    }
}
