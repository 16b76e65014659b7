/*
 * Shows the downloads screen; picking an item skips the details page and goes straight to the
 * player route, while other routes use single-top navigation.
 */
package buzz.flicka.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import buzz.flicka.app.ui.downloads.DownloadsScreen

// Content of the downloads destination; downloaded items open straight in the player.
internal class DownloadsDestination(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // Only the content id comes from the screen; the player route's second argument is the
        // same fixed string for every downloaded item.
        DownloadsScreen(
            { contentId: String ->
                navController.navigate(
                    Screen.Player.createRoute(
                        contentId,
                        "dj_movie"
                    )
                )
            },
            { route: String ->
                navController.navigate(route) {
                    launchSingleTop = true
                }
            }
        )
    }
}
