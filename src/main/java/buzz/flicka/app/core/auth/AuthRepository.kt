/*
 * Reads and changes the signed-in Firebase account and its Firestore users/{uid} document, and
 * turns that document into a UserProfile whose tier and expiry count only while the subscription
 * is active and unexpired. The suspend methods catch Firestore and network exceptions and answer
 * with null, an empty list or a skipped write instead. Session state belongs to UserSession: the
 * auth-state flow, sign-out and the profile cache refresh are handed to it, while the profile
 * returned here is read directly from Firestore.
 */
package buzz.flicka.app.core.auth

import buzz.flicka.app.core.network.ConnectedTV
import buzz.flicka.app.core.network.NetworkClient
import buzz.flicka.app.data.model.SubscriptionTier
import buzz.flicka.app.data.model.UserProfile
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.tasks.await

/**
 * The account on Firebase Auth and its users/{uid} profile. Sign-out goes through UserSession so
 * the cached session is cleared with it.
 */
class AuthRepository(
    private val auth: FirebaseAuth = FirebaseAuth.getInstance(),
    private val firestore: FirebaseFirestore = FirebaseFirestore.getInstance()
) {
    val currentUser: FirebaseUser?
        get() = auth.currentUser

    fun authStateFlow(): StateFlow<FirebaseUser?> = UserSession.currentUserFlow

    /** Null when nobody is signed in or the token can't be had. */
    suspend fun getIdToken(): String? = try {
        // getIdToken(false) returns the cached token unless it has expired, so no refresh is
        // forced on every call.
        auth.currentUser?.getIdToken(false)?.await()?.token
    } catch (e: Exception) {
        null
    }

    fun signOut() = UserSession.signOut()

    /** Removes the profile document and the account, then clears the session. */
    suspend fun deleteAccount(uid: String) {
        try {
            // If the document delete fails, the account delete is skipped, but the session is
            // still cleared below.
            firestore.collection("users").document(uid).delete().await()
            auth.currentUser?.delete()?.await()
        } catch (e: Exception) {
            // The session is cleared below either way
        }
        UserSession.signOut()
    }

    suspend fun getUserProfile(uid: String): UserProfile? = try {
        val doc = firestore.collection("users").document(uid).get().await()
        if (!doc.exists()) null else {
            // The plan is read from planId, then subscriptionTier; with neither present it is a
            // blank string, which tierOf maps to NONE.
            val planId = doc.getString("planId") ?: doc.getString("subscriptionTier") ?: ""
            // Expiry is the first Timestamp found under three names, turned into epoch
            // milliseconds, or else a millisecond Long; null when none exists.
            val expiresAt = (doc.getTimestamp("subscriptionExpiresAt") ?: doc.getTimestamp("currentPeriodEnd")
                ?: doc.getTimestamp("expiresAt"))?.toDate()?.time ?: doc.getLong("subscriptionExpiresAtMs")
            val status = doc.getString("subscriptionStatus") ?: "none"
            // Active needs status "active" or "completed" in any letter case plus a future expiry:
            // "Completed" expiring in an hour gives the plan's tier, the same status with no
            // expiry gives NONE and a null expiry.
            val isActive = (status.equals("active", true) || status.equals("completed", true)) &&
                expiresAt != null && expiresAt > System.currentTimeMillis()
            UserProfile(
                uid = uid,
                email = doc.getString("email") ?: (auth.currentUser?.email ?: ""),
                displayName = doc.getString("displayName"),
                subscriptionTier = if (isActive) tierOf(planId) else SubscriptionTier.NONE,
                subscriptionExpiresAt = expiresAt.takeIf { isActive },
                referralCode = doc.getString("referralCode"),
                referralCount = firestore.collection("referrals").whereEqualTo("referrerUid", uid).get().await().documents.size
            )
        }
    } catch (e: Exception) {
        null
    }

    /** Saves a non-blank display name to the profile, refreshes the session cache and returns the profile. */
    suspend fun syncProfile(uid: String, displayName: String): UserProfile? {
        if (displayName.isNotBlank()) {
            try {
                firestore.collection("users").document(uid)
                    .set(mapOf("displayName" to displayName), SetOptions.merge()).await()
            } catch (e: Exception) {
                // The stored profile is returned as it is
            }
        }
        // The session cache is refreshed after the write; the returned profile is a separate fresh
        // read from Firestore.
        UserSession.fetchProfileAsync(uid)
        return getUserProfile(uid)
    }

    suspend fun getConnectedTvs(uid: String): List<ConnectedTV> {
        // Only the signed-in user's own TVs are fetched; any other uid, or a missing token, gives
        // an empty list without a request.
        if (auth.currentUser?.uid != uid) return emptyList()
        val token = getIdToken() ?: return emptyList()
        return try {
            val response = NetworkClient.apiService.getConnectedTVs("Bearer $token")
            // A non-2xx response, a body whose ok is not true, or a missing devices list all give
            // an empty list.
            if (response.isSuccessful && response.body()?.ok == true) response.body()?.devices ?: emptyList() else emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Unknown or blank plan ids fall to NONE, so an active status with an unrecognised plan still
     * yields no tier.
     */
    private fun tierOf(planId: String) = when (planId) {
        "vip_all_access", "monthly", "vip_1m", "flicka_vip" -> SubscriptionTier.VIP
        "flicka_max", "pass_1w" -> SubscriptionTier.MAX
        "flicka_premium", "pass_48h", "pass_24h" -> SubscriptionTier.PREMIUM
        "flicka_mobile", "pass_6h", "pass_12h" -> SubscriptionTier.MOBILE
        else -> SubscriptionTier.NONE
    }
}
