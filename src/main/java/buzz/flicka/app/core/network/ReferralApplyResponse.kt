/*
 * Referral apply reply; defaults give ok false and empty strings when unset.
 */
package buzz.flicka.app.core.network

data class ReferralApplyResponse(
    val ok: Boolean = false,
    val result: String = "",
    val message: String = "",
    val referrerName: String? = null,
    val error: String? = null
)
