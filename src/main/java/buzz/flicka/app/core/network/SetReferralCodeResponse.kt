/*
 * Holds the result of setting a referral code; omitted fields default to false or null.
 */
package buzz.flicka.app.core.network

data class SetReferralCodeResponse(
    val ok: Boolean = false,
    val code: String? = null,
    val isCustom: Boolean = false,
    val changesRemaining: Int? = null,
    val error: String? = null,
    val message: String? = null
)
