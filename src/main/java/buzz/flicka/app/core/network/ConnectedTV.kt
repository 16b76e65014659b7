package buzz.flicka.app.core.network

/**
 * A TV device linked to the user's account.
 */
data class ConnectedTV(
    val id: String = "",
    val deviceName: String = "Flicka Android TV",
    val code: String = "",        // Pairing code
    val linkedAt: Long = 0L,      // Linked at timestamp
    val lastActiveAt: Long? = null, // Last activity timestamp
    val status: String = "connected"
)
