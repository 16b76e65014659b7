package buzz.flicka.app.ui.navigation

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Centralized navigation manager.
 *
 * Supports both immediate event-based navigation and pending route storage.
 */
object AppNavigationManager {
    private val _events = MutableSharedFlow<String>(replay = 0, extraBufferCapacity = 10)
    val events: SharedFlow<String> = _events.asSharedFlow()

    // The route most recently navigated to
    var currentRoute: String? = null

    // Route kept until it is consumed once
    private var pendingRoute: String? = null

    fun navigateTo(route: String) {
        currentRoute = route
        // Store as pending so it can be picked up later via consumePendingRoute
        pendingRoute = route
        // With no collector the event is dropped, and with ten unread events tryEmit fails
        // silently; pendingRoute still keeps the route.
        _events.tryEmit(route)
    }

    /**
     * Returns a route at most once; a newer navigateTo overwrites an unread one.
     */
    fun consumePendingRoute(): String? {
        val route = pendingRoute
        pendingRoute = null
        return route
    }
}
