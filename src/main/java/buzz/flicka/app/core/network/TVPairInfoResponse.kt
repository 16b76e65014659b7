/*
 * Holds the result of a TV pairing lookup; only ok must be given.
 */
package buzz.flicka.app.core.network

data class TVPairInfoResponse(val ok: Boolean, val deviceName: String? = null, val status: String? = null)
