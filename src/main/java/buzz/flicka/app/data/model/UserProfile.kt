/*
 * Holds one user's account state; given only uid and email, it starts on NONE with null expiry,
 * zero minutes and no unlocked ids.
 */
package buzz.flicka.app.data.model

data class UserProfile(
    val uid: String,
    val email: String,
    val displayName: String? = null,
    val subscriptionTier: SubscriptionTier = SubscriptionTier.NONE,
    val subscriptionExpiresAt: Long? = null,
    val remainingMinutesToday: Int = 0,
    val unlockedContentIds: List<String> = emptyList(),
    val referralCode: String? = null,
    val referralCount: Int = 0
)
