/*
 * Holds the result of checking a referral code; omitted fields default to false or null.
 */
package buzz.flicka.app.core.network

data class ReferralValidateResponse(
    val ok: Boolean = false,
    val valid: Boolean = false,
    val referrerFirstName: String? = null,
    val isOwnCode: Boolean? = null,
    val error: String? = null
)
