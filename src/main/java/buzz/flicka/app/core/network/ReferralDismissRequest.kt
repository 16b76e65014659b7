package buzz.flicka.app.core.network

/**
 * Tells the backend how the referral prompt was dismissed: "closed" or "skipped".
 */
data class ReferralDismissRequest(val action: String)
