/*
 * Reply to a referral dismissal, carrying the dismissal count and skipped flag.
 */
package buzz.flicka.app.core.network

data class ReferralDismissResponse(
    val ok: Boolean = false,
    val dismissCount: Int = 0,
    val skipped: Boolean = false
)
