/*
 * Referral status reply; defaults mean not ok, ineligible, unapplied, zero dismissals.
 */
package buzz.flicka.app.core.network

data class ReferralStatusResponse(
    val ok: Boolean = false,
    val eligible: Boolean = false,
    val applied: Boolean = false,
    val dismissCount: Int = 0
)
