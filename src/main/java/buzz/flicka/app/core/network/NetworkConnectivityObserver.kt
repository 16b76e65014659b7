/*
 * Tracks whether the device has an internet-capable network, both as a cold flow and as a shared
 * StateFlow. The StateFlow starts from a one-off query of the active network and changes only
 * while something collects observe(), because each collection registers its own system callback
 * and removes it when the collection ends.
 */
package buzz.flicka.app.core.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Observes network connectivity changes and exposes a StateFlow.
 */
class NetworkConnectivityObserver(
    private val context: Context
) {
    private val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * Relies on connectivityManager being declared above it, since property initializers run top
     * to bottom; moving this line up would read the manager before it is set.
     */
    private val _state = MutableStateFlow(currentState())

    /** Current network state, updated by the callbacks registered in [observe] */
    val state: StateFlow<ConnectivityState> = _state.asStateFlow()

    /** Emits a new [ConnectivityState] whenever network status changes. */
    fun observe(): Flow<ConnectivityState> = callbackFlow {
        val callback = object : ConnectivityManager.NetworkCallback() {
            // The networks that are up; losing one leaves the others in use.
            val available = mutableSetOf<Network>()

            override fun onAvailable(network: Network) {
                available += network
                trySend(ConnectivityState.AVAILABLE)
                _state.value = ConnectivityState.AVAILABLE
            }

            // A network about to drop stays in the set; only onLost removes it.
            override fun onLosing(network: Network, maxMsToLive: Int) {
                trySend(ConnectivityState.RECONNECTING)
                _state.value = ConnectivityState.RECONNECTING
            }

            override fun onLost(network: Network) {
                available -= network
                // Example: Wi-Fi and cellular both up, Wi-Fi lost leaves cellular in the set, so
                // AVAILABLE rather than LOST.
                val state = if (available.isEmpty()) ConnectivityState.LOST else ConnectivityState.AVAILABLE
                trySend(state)
                _state.value = state
            }

            override fun onUnavailable() {
                trySend(ConnectivityState.LOST)
                _state.value = ConnectivityState.LOST
            }
        }

        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()

        // The request asks only for internet capability, not validation, so these callbacks can
        // report AVAILABLE where currentState would report LOST.
        connectivityManager.registerNetworkCallback(request, callback)

        // Emit current state immediately on subscription
        trySend(currentState())

        // Unregistering when the collector cancels stops this callback from writing to _state
        // afterwards.
        awaitClose {
            connectivityManager.unregisterNetworkCallback(callback)
        }
    }.distinctUntilChanged()

    /**
     * Needs both internet and validated capabilities on the active network; a missing network or
     * capabilities object counts as LOST.
     */
    fun currentState(): ConnectivityState {
        val network = connectivityManager.activeNetwork ?: return ConnectivityState.LOST
        val caps = connectivityManager.getNetworkCapabilities(network) ?: return ConnectivityState.LOST
        return if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        ) ConnectivityState.AVAILABLE
        else ConnectivityState.LOST
    }

    /**
     * Queries the system on each read instead of using the cached state.
     */
    val isOnline: Boolean get() = currentState() == ConnectivityState.AVAILABLE
}
