/*
 * Shows the coming-soon screen and maps its two callbacks onto the shared nav controller: a
 * content pick opens the details route, and any other route opens as single top.
 */
package buzz.flicka.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import buzz.flicka.app.ui.comingsoon.ComingSoonScreen

// Content of the coming-soon destination in the nav graph.
internal class ComingSoonDestination(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        ComingSoonScreen(
            { contentId: String, isSeries: Boolean ->
                navController.navigate(
                    Screen.Details.createRoute(
                        contentId,
                        isSeries
                    )
                )
            },
            { route: String ->
                navController.navigate(route) {
                    // Reuses the top entry when it already shows this route, instead of pushing a
                    // duplicate.
                    launchSingleTop = true
                }
            }
        )
    }
}
