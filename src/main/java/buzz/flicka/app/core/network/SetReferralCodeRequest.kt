package buzz.flicka.app.core.network

/**
 * The custom referral code the user wants, already trimmed and uppercased by the caller.
 */
data class SetReferralCodeRequest(val code: String)
