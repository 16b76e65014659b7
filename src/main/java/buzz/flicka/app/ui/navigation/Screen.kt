/*
 * Gives each app screen one singleton route string for navigation. Screens with `{name}`
 * placeholders in their pattern also have a `createRoute` that fills them in. The pattern is what
 * gets registered, and the filled string is what callers navigate to. The sealed parent keeps the
 * set of screens closed.
 */
package buzz.flicka.app.ui.navigation

/**
 * `route` is the registered pattern. For screens with arguments it still holds the placeholders,
 * so navigation to them must go through `createRoute`.
 */
sealed class Screen(val route: String) {
    object Splash : Screen("splash")
    object Home : Screen("home")
    object Discover : Screen("discover")
    object Search : Screen("search")
    object Subscription : Screen("subscription")
    object Community : Screen("community")
    object Account : Screen("account")
    object Details : Screen("details/{contentId}/{isSeries}") {
        /**
         * Values are inserted unchanged as path segments. For example, `createRoute("abc", true)`
         * gives `"details/abc/true"`.
         */
        fun createRoute(contentId: String, isSeries: Boolean) = "details/$contentId/$isSeries"
    }
    object Player : Screen("player/{contentId}/{contentType}/{episodeId}") {
        /**
         * A null `episodeId` becomes the literal `"none"`, so the path always has three argument
         * segments. For example, `createRoute("m1", "movie")` gives `"player/m1/movie/none"`.
         */
        fun createRoute(contentId: String, contentType: String, episodeId: String? = null): String {
            return "player/$contentId/$contentType/${episodeId ?: "none"}"
        }
    }
    object Auth : Screen("auth?mode={mode}") {
        /**
         * `mode` is a query argument rather than a path segment, and it defaults to `"signin"`.
         */
        fun createRoute(mode: String = "signin"): String {
            return "auth?mode=$mode"
        }
    }
    object TVPair : Screen("tv_pair?code={code}&pairingId={pairingId}") {
        /**
         * `code` must be supplied, while `pairingId` may be omitted by callers.
         */
        fun createRoute(code: String, pairingId: String = ""): String {
            return "tv_pair?code=$code&pairingId=$pairingId"
        }
    }
    object TVCheckout : Screen("tv_checkout?session={session}") {
        fun createRoute(session: String): String {
            return "tv_checkout?session=$session"
        }
    }
    object MyFlicka : Screen("my_flicka")
    object PurchaseHistory : Screen("purchase_history")
    object Watchlist : Screen("watchlist")
    object Notifications : Screen("notifications")
    object ComingSoon : Screen("coming_soon")
    object Trailers : Screen("trailers")
    object DJs : Screen("djs")
    object Settings : Screen("settings")
    object Downloads : Screen("downloads")
    object Genre : Screen("genre/{genre}") {
        /**
         * For example, `createRoute("drama")` gives `"genre/drama"`, which fills the single
         * `{genre}` placeholder.
         */
        fun createRoute(genre: String) = "genre/$genre"
    }
    object DJProfile : Screen("dj_profile/{djId}") {
        fun createRoute(djId: String) = "dj_profile/$djId"
    }
}
