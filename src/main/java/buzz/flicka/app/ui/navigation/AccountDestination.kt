package buzz.flicka.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import buzz.flicka.app.ui.account.AccountScreen

// Content of the account destination in the nav graph.
internal class AccountDestination(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        AccountScreen(
            { route: String ->
                navController.navigate(route) {
                    // Reuses the top entry when it already matches the route.
                    launchSingleTop = true
                }
            },
            {
                // Return to home and clear the whole back stack.
                navController.navigate(Screen.Home.route) {
                    // Popping up to id 0 removes every entry first, so back from home cannot reach
                    // account.
                    popUpTo(0)
                }
            }
        )
    }
}
