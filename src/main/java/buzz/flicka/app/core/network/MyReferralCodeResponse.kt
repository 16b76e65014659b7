/*
 * Holds the referral-code reply: code, link and error are nullable, and both flags default to
 * false.
 */
package buzz.flicka.app.core.network

data class MyReferralCodeResponse(
    val ok: Boolean = false,
    val code: String? = null,
    val isCustom: Boolean = false,
    val link: String? = null,
    val error: String? = null
)
