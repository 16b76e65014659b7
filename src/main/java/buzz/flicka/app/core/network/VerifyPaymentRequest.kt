/*
 * Groups a payment reference with its order ID, content ID and type, all required.
 */
package buzz.flicka.app.core.network

data class VerifyPaymentRequest(val reference: String, val orderId: String, val contentId: String, val type: String)
