/*
 * Signs a user in or creates an account with Firebase Auth by email and password, and reports the
 * outcome only through the MutableState holders passed in. On sign-up it first stores a profile
 * under users/<uid>. If a referral code was typed, it then looks the code up in referralCodes and
 * writes a pending referral plus a notification for the code's owner. On success it sets
 * successMessage, waits one second, clears isLoading and calls the finish callback. Any exception
 * clears isLoading and turns the exception text into errorMessage.
 */
package buzz.flicka.app.ui.auth

import androidx.compose.runtime.MutableState
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.delay
import kotlinx.coroutines.tasks.await

/**
 * Only ever sets isLoading to false. trimmedEmail is used exactly as given, both for the Auth call
 * and for the display name.
 */
internal suspend fun submitAuth(
    auth: FirebaseAuth,
    trimmedEmail: String,
    checkReferralEligibilityAndFinish: () -> Unit,
    isSignUp: MutableState<Boolean>,
    password: MutableState<String>,
    referralCode: MutableState<String>,
    successMessage: MutableState<String>,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String>
) {
    try {
        if (isSignUp.value) {
            val result = auth.createUserWithEmailAndPassword(trimmedEmail, password.value).await()
            // If Auth returns no user, every Firestore write is skipped, yet the flow still
            // reports success below.
            result.user?.let { firebaseUser ->
                val db = FirebaseFirestore.getInstance()
                val userMap = hashMapOf<String, Any>(
                    "uid" to firebaseUser.uid,
                    "email" to (firebaseUser.email ?: ""),
                    "displayName" to trimmedEmail.substringBefore("@"),
                    "role" to "user",
                    "platform" to "android",
                    "registeredVia" to "android_app",
                    "subscriptionStatus" to "none",
                    "createdAt" to FieldValue.serverTimestamp()
                )
                if (referralCode.value.isNotBlank()) {
                    // Codes are trimmed and uppercased, so " ab12 " is stored and looked up as
                    // "AB12".
                    userMap["referralCodeUsed"] = referralCode.value.trim().uppercase()
                }
                // If this write fails, the exception reaches the outer catch and is shown as an
                // error, although the Auth account already exists.
                db.collection("users").document(firebaseUser.uid).set(userMap).await()

                if (referralCode.value.isNotBlank()) {
                    // The referral steps have their own try, so any failure in them is swallowed
                    // and sign-up still ends in success.
                    try {
                        val trimmedReferral = referralCode.value.trim().uppercase()
                        val refCodeDoc = db.collection("referralCodes").document(trimmedReferral).get().await()
                        // A code counts as active unless its active field is explicitly false. A
                        // missing field passes.
                        if (refCodeDoc.exists() && refCodeDoc.getBoolean("active") != false) {
                            val ownerId = refCodeDoc.getString("ownerUid")
                            // Skips codes that have no owner and codes owned by the new user, so
                            // nobody can refer themselves.
                            if (!ownerId.isNullOrBlank() && ownerId != firebaseUser.uid) {
                                // Keyed by the referred user's uid, so each user has at most one
                                // referral document, and another set replaces it.
                                db.collection("referrals").document(firebaseUser.uid).set(hashMapOf<String, Any>(
                                    "id" to firebaseUser.uid,
                                    "referrerUid" to ownerId,
                                    "referredUid" to firebaseUser.uid,
                                    "referredEmail" to (firebaseUser.email ?: ""),
                                    "referralCode" to trimmedReferral,
                                    "status" to "pending",
                                    "createdAt" to FieldValue.serverTimestamp()
                                )).await()

                                val friendName = trimmedEmail.substringBefore("@")
                                // The document id joins the current epoch millis with the first
                                // five uid characters, giving for example
                                // promo_ref_<millis>_abcde.
                                db.collection("notifications").document("promo_ref_${System.currentTimeMillis()}_${firebaseUser.uid.take(5)}").set(hashMapOf<String, Any>(
                                    "recipientUid" to ownerId,
                                    "actorUid" to firebaseUser.uid,
                                    "actorName" to friendName,
                                    "type" to "promo",
                                    "title" to "🎉 Friend Joined Flicka!",
                                    "message" to "$friendName joined Flicka using your invite link! You'll earn free passes when they start watching.",
                                    "read" to false,
                                    "createdAt" to FieldValue.serverTimestamp()
                                )).await()
                            }
                        }
                    } catch (e: Exception) {
                        // Fail specific code validation silently
                    }
                }
            }
        } else {
            auth.signInWithEmailAndPassword(trimmedEmail, password.value).await()
        }
        // isSignUp is read again here, after the awaits, to pick the message.
        successMessage.value = if (isSignUp.value) {
            "Account created successfully! Welcome to Flicka. Taking you to the movies..."
        } else {
            "Welcome back! Loading your catalogue..."
        }
        // Keeps the success message on screen for one second before loading stops and the callback
        // runs.
        delay(1000)
        isLoading.value = false
        checkReferralEligibilityAndFinish()
    } catch (e: Exception) {
        isLoading.value = false
        val rawMessage = e.localizedMessage ?: ""
        // Matches substrings of the localized message case-insensitively, top to bottom, and the
        // first hit wins. For example, text containing "INVALID-CREDENTIAL" gives the
        // incorrect-password message. Non-blank text that matches nothing is shown unchanged.
        errorMessage.value = when {
            rawMessage.contains("no user record", ignoreCase = true) || rawMessage.contains("user-not-found", ignoreCase = true) -> {
                "No account found with this email. Switch to 'Sign up now' below to create one."
            }
            rawMessage.contains("wrong-password", ignoreCase = true) || rawMessage.contains("invalid-credential", ignoreCase = true) -> {
                "Incorrect password. Please verify your password or reset it."
            }
            rawMessage.contains("email-already-in-use", ignoreCase = true) -> {
                "This email is already registered. Switch to 'Sign In' to log in."
            }
            rawMessage.contains("network", ignoreCase = true) -> {
                "Network connection error. Check your internet connection and try again."
            }
            rawMessage.isBlank() -> "Authentication failed. Please verify credentials."
            else -> rawMessage
        }
    }
}
