/*
 * Builds the app's single navigation host and links it to the shared AppNavigationManager and
 * AppPresenceTracker. A listener copies each destination change into
 * AppNavigationManager.currentRoute and, when the route is non-null, reports it to the presence
 * tracker. A launched effect first opens any route queued before composition, then follows routes
 * emitted afterwards. Both paths navigate with single-top. The NavHost starts at Home and maps
 * each listed route to a destination factory. Each factory is built with the controller and
 * invoked with the composable scope and back stack entry.
 */
package buzz.flicka.app.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.navigation.NavController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import buzz.flicka.app.core.analytics.AppPresenceTracker
import kotlinx.coroutines.delay

@Composable
fun FlickaNavGraph() {
    // The controller is remembered, so it survives recomposition, and the listener effect below is
    // keyed on this same instance.
    val navController = rememberNavController()

    // Report every destination change to the navigation manager and the presence tracker
    DisposableEffect(navController) {
        // Fires on every destination change. A null route still clears currentRoute, so the
        // manager never keeps a stale route.
        val listener = NavController.OnDestinationChangedListener { _, destination, _ ->
            // Keep the navigation manager route in sync
            AppNavigationManager.currentRoute = destination.route
            destination.route?.let { AppPresenceTracker.updateRoute("android://$it") }
        }
        navController.addOnDestinationChangedListener(listener)
        // Detaches the listener when the host leaves composition or the controller changes, so a
        // discarded controller stops writing to the shared manager and tracker.
        onDispose {
            navController.removeOnDestinationChangedListener(listener)
        }
    }

    // Navigate to routes requested through the navigation manager
    LaunchedEffect(Unit) {
        // Brief delay before the first navigate()
        delay(50)

        // 1. Navigate to a route that was queued before this composition.
        AppNavigationManager.consumePendingRoute()?.let { pending ->
            navController.navigate(pending) { launchSingleTop = true }
        }

        // 2. Collect routes that arrive while the UI is already visible.
        AppNavigationManager.events.collect { route ->
            navController.navigate(route) {
                // Single-top reuses the entry when the requested route is already on top, so
                // repeated events for one route do not stack copies.
                launchSingleTop = true
            }
        }
    }

    // Splash is registered below but is not the start destination, so it is shown only when
    // something navigates to it.
    NavHost(
        navController = navController,
        startDestination = Screen.Home.route,
    ) {
        // Auth
        composable(Screen.Splash.route) {
            // The factory receives the controller, and the resulting function is called with the
            // composable scope receiver and the current back stack entry.
            SplashDestination(navController)(this, it)
        }
        composable(
            route = Screen.Auth.route,
            arguments = listOf(
                navArgument("mode") {
                    type = NavType.StringType
                    // When the route leaves out mode, the destination reads the default value
                    // signin.
                    defaultValue = "signin"
                }
            )
        ) {
            AuthComposable(navController)(this, it)
        }

        composable(Screen.Home.route) {
            HomeDestination(navController)(this, it)
        }
        composable(Screen.Discover.route) {
            DiscoverDestination(navController)(this, it)
        }
        composable(Screen.ComingSoon.route) {
            ComingSoonDestination(navController)(this, it)
        }
        composable(Screen.MyFlicka.route) {
            MyFlickaDestination(navController)(this, it)
        }

        composable(Screen.Downloads.route) {
            DownloadsDestination(navController)(this, it)
        }
        composable(Screen.Account.route) {
            AccountDestination(navController)(this, it)
        }
        composable(Screen.Subscription.route) {
            SubscriptionDestination(navController)(this, it)
        }

        // Content
        composable(
            route = Screen.Details.route,
            arguments = listOf(
                navArgument("contentId") { type = NavType.StringType },
                navArgument("isSeries") { type = NavType.BoolType },
            )
        ) {
            // Neither contentId nor isSeries has a default, so the route used to reach Details
            // must supply both.
            DetailsDestination(navController)(this, it)
        }

        composable(
            route = Screen.Player.route,
            arguments = listOf(
                navArgument("contentId") { type = NavType.StringType },
                navArgument("contentType") { type = NavType.StringType },
                navArgument("episodeId") { type = NavType.StringType },
            )
        ) {
            // All three player arguments are strings with no default, episodeId included, so each
            // must be present in the route.
            VideoPlayerDestination(navController)(this, it)
        }

        // Browse
        composable(Screen.Search.route) {
            SearchDestination(navController)(this, it)
        }
        composable(
            route = Screen.Genre.route,
            arguments = listOf(
                navArgument("genre") { type = NavType.StringType }
            )
        ) {
            GenreComposable(navController)(this, it)
        }
        composable(Screen.DJs.route) {
            DJsComposable(navController)(this, it)
        }
        composable(
            route = Screen.DJProfile.route,
            arguments = listOf(
                navArgument("djId") { type = NavType.StringType }
            )
        ) {
            DJProfileComposable(navController)(this, it)
        }
        composable(Screen.Community.route) {
            CommunityComposable(navController)(this, it)
        }

        // User
        composable(Screen.Watchlist.route) {
            WatchlistComposable(navController)(this, it)
        }
        composable(Screen.Notifications.route) {
            NotificationsComposable(navController)(this, it)
        }
        composable(Screen.PurchaseHistory.route) {
            PurchaseHistoryComposable(navController)(this, it)
        }
        composable(Screen.Settings.route) {
            SettingsComposable(navController)(this, it)
        }

        // Trailers
        composable(Screen.Trailers.route) {
            TrailersComposable(navController)(this, it)
        }

        // TV pairing
        composable(
            route = Screen.TVPair.route,
            arguments = listOf(
                navArgument("code") { type = NavType.StringType; defaultValue = "" },
                navArgument("pairingId") { type = NavType.StringType; defaultValue = "" },
            )
        ) {
            // The code and pairingId arguments both fall back to an empty string when they are
            // absent from the route.
            TvPairApprovalComposable(navController)(this, it)
        }
        composable(
            route = Screen.TVCheckout.route,
            arguments = listOf(
                navArgument("session") { type = NavType.StringType; defaultValue = "" }
            )
        ) {
            // The checkout route reuses the subscription destination, and the session argument,
            // empty by default, arrives through the back stack entry.
            SubscriptionDestination(navController)(this, it)
        }
    }
}
