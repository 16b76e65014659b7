package buzz.flicka.app.core.network

/**
 * Represents the current state of network connectivity.
 */
enum class ConnectivityState {
    /** Network is available */
    AVAILABLE,
    /** Network has been lost or unavailable */
    LOST,
    /** Network is reconnecting after a loss */
    RECONNECTING
}
