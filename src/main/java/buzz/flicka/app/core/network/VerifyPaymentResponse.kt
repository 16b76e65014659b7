/*
 * Holds the result of a payment check; only status may be null.
 */
package buzz.flicka.app.core.network

data class VerifyPaymentResponse(val ok: Boolean, val verified: Boolean, val status: String?)
