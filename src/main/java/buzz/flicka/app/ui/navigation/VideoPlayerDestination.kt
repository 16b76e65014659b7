/*
 * Hosts the video player for one back-stack entry. It reads the content id, content type and
 * optional episode id from the entry's arguments and routes back, sign-in and subscribe callbacks
 * through the NavHostController.
 */
package buzz.flicka.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import buzz.flicka.app.ui.player.VideoPlayerScreen

/**
 * Destination for the video player screen.
 */
class VideoPlayerDestination(
    private val navController: NavHostController,
) {

    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        val contentId = backStackEntry.arguments?.getString("contentId") ?: ""
        // A missing content type falls back to "dj_movie".
        val contentType = backStackEntry.arguments?.getString("contentType") ?: "dj_movie"
        // There is no fallback here: a missing episode id reaches the player as null.
        val episodeId = backStackEntry.arguments?.getString("episodeId")
        VideoPlayerScreen(
            contentId = contentId,
            contentType = contentType,
            episodeId = episodeId,
            onBack = { navController.popBackStack() },
            onSignIn = { navController.navigate(Screen.Auth.createRoute("signin")) },
            onSubscribe = { navController.navigate(Screen.Subscription.route) },
        )
    }
}
