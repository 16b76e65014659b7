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
    // The controller is remembered, so recompositions keep the same back stack and listener key.
    val navController = rememberNavController()

    // Report every destination change to the navigation manager and the presence tracker
    DisposableEffect(navController) {
        val listener = NavController.OnDestinationChangedListener { _, destination, _ ->
            // Keep the navigation manager route in sync
            AppNavigationManager.currentRoute = destination.route
            destination.route?.let { AppPresenceTracker.updateRoute("android://$it") }
        }
        navController.addOnDestinationChangedListener(listener)
        onDispose {
            // Removing the listener on dispose stops a discarded composition from still writing
            // routes into the singletons.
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
                // Single-top stops the same route, requested repeatedly, from stacking duplicate
                // copies of a destination that is already on top.
                launchSingleTop = true
            }
        }
    }

    // Home is the start destination, so Splash and Auth only show when something navigates to
    // them.
    NavHost(
        navController = navController,
        startDestination = Screen.Home.route,
    ) {
        // Auth
        composable(Screen.Splash.route) {
            splashScreen(navController)
        }
        composable(
            route = Screen.Auth.route,
            arguments = listOf(
                navArgument("mode") {
                    type = NavType.StringType
                    // Auth routes that omit "mode" open in "signin".
                    defaultValue = "signin"
                }
            )
        ) {
            authScreen(navController)
        }

        composable(Screen.Home.route) {
            homeScreen(navController)
        }
        composable(Screen.Discover.route) {
            discoverScreen(navController)
        }
        composable(Screen.ComingSoon.route) {
            comingSoonScreen(navController)
        }
        composable(Screen.MyFlicka.route) {
            myFlickaScreen(navController)
        }

        composable(Screen.Downloads.route) {
            downloadsScreen(navController)
        }
        composable(Screen.Account.route) {
            accountScreen(navController)
        }
        composable(Screen.Subscription.route) {
            subscriptionScreen(navController)
        }

        // Content
        composable(
            route = Screen.Details.route,
            arguments = listOf(
                navArgument("contentId") { type = NavType.StringType },
                navArgument("isSeries") { type = NavType.BoolType },
            )
        ) {
            // The "contentId" and "isSeries" arguments have no default, so a details route must
            // always supply both.
            detailsScreen(navController)
        }

        composable(
            route = Screen.Player.route,
            arguments = listOf(
                navArgument("contentId") { type = NavType.StringType },
                navArgument("contentType") { type = NavType.StringType },
                navArgument("episodeId") { type = NavType.StringType },
            )
        ) {
            // All three player arguments are required, so even content without episodes must pass
            // some "episodeId".
            playerScreen(navController)
        }

        // Browse
        composable(Screen.Search.route) {
            searchScreen(navController)
        }
        composable(
            route = Screen.Genre.route,
            arguments = listOf(
                navArgument("genre") { type = NavType.StringType }
            )
        ) {
            genreScreen(navController)
        }
        composable(Screen.DJs.route) {
            djsScreen(navController)
        }
        composable(
            route = Screen.DJProfile.route,
            arguments = listOf(
                navArgument("djId") { type = NavType.StringType }
            )
        ) {
            djProfileScreen(navController)
        }
        composable(Screen.Community.route) {
            communityScreen(navController)
        }

        // User
        composable(Screen.Watchlist.route) {
            watchlistScreen(navController)
        }
        composable(Screen.Notifications.route) {
            notificationsScreen(navController)
        }
        composable(Screen.PurchaseHistory.route) {
            purchaseHistoryScreen(navController)
        }
        composable(Screen.Settings.route) {
            settingsScreen(navController)
        }

        // Trailers
        composable(Screen.Trailers.route) {
            trailersScreen(navController)
        }

        // TV pairing
        composable(
            route = Screen.TVPair.route,
            arguments = listOf(
                navArgument("code") { type = NavType.StringType; defaultValue = "" },
                navArgument("pairingId") { type = NavType.StringType; defaultValue = "" },
            )
        ) {
            // "code" and "pairingId" default to an empty string, so this screen also opens when
            // neither is given.
            tvPairScreen(navController)
        }
        composable(
            route = Screen.TVCheckout.route,
            arguments = listOf(
                navArgument("session") { type = NavType.StringType; defaultValue = "" }
            )
        ) {
            tvCheckoutScreen(navController)
        }
    }
}
