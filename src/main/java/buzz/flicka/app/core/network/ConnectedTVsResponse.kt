/*
 * Wraps the device-list reply as an ok flag and ConnectedTV entries, both with defaults.
 */
package buzz.flicka.app.core.network

data class ConnectedTVsResponse(
    val ok: Boolean = false,
    val devices: List<ConnectedTV> = emptyList()
)
