/*
 * Bundles an access result with a reason, content id and price, all blank or zero by default.
 */
package buzz.flicka.app.data.model

data class AccessDecision(
    val result: AccessResult,
    val reason: String = "",
    val contentId: String = "",
    val priceKes: Int = 0
)
