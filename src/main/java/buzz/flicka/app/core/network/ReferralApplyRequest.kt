/*
 * Request body for applying a referral code, source defaulting to popup.
 */
package buzz.flicka.app.core.network

data class ReferralApplyRequest(
    val code: String,
    val source: String = "popup"
)
