/*
 * Signs in to Firebase with a Google ID token, then creates or updates the user's document at
 * users/<uid> before handing off to the referral check. A first sign-in writes a full profile with
 * defaults. A returning user gets a merge that touches only the provider flags and lastLoginAt.
 * Any failure clears isLoading and shows an error message.
 */
package buzz.flicka.app.ui.auth

import androidx.compose.runtime.MutableState
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import kotlinx.coroutines.tasks.await

suspend fun signInWithGoogle(
    idToken: String, auth: FirebaseAuth,
    checkReferralEligibilityAndFinish: () -> Unit,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String>
) {
    try {
        // The null second argument means no access token is given, so only the ID token builds the
        // credential.
        val credential = GoogleAuthProvider.getCredential(idToken, null)
        val authResult = auth.signInWithCredential(credential).await()
        val user = authResult.user
        // If the result has no user, no document is written, but the flow still continues to the
        // referral check.
        if (user != null) {
            val db = FirebaseFirestore.getInstance()
            // This read chooses between the two writes below; a missing document means this uid
            // has no profile yet.
            val userDoc = db.collection("users").document(user.uid).get().await()
            if (!userDoc.exists()) {
                // A set without merge replaces the whole document. A null email or photo becomes
                // an empty string, and a null name becomes the default name.
                db.collection("users").document(user.uid).set(hashMapOf(
                    // identity
                    "uid" to user.uid, "email" to (user.email ?: ""),
                    "displayName" to (user.displayName ?: "Flicka Member"),
                    "photoUrl" to (user.photoUrl?.toString() ?: ""),
                    // role + origin
                    "role" to "user",
                    "platform" to "android",
                    "registeredVia" to "android_app",
                    // subscription
                    "subscriptionStatus" to "none",
                    // auth provider
                    "authProvider" to "google", "emailVerified" to true,
                    "isEmailVerified" to true,
                    // timestamps
                    "createdAt" to FieldValue.serverTimestamp(),
                    "lastLoginAt" to FieldValue.serverTimestamp()
                )).await()
            } else {
                // Returning user — just update provider flags + last login
                db.collection("users").document(user.uid).set(hashMapOf(
                    "authProvider" to "google",
                    "emailVerified" to true, "isEmailVerified" to true,
                    "lastLoginAt" to FieldValue.serverTimestamp()
                ), SetOptions.merge()).await()
            }
        }
        // This runs only after the awaited write has finished, so a failed Firestore write ends in
        // the catch block even though Firebase sign-in itself succeeded.
        isLoading.value = false; checkReferralEligibilityAndFinish()
    } catch (e: Exception) {
        isLoading.value = false
        // The fixed text is used only when the exception has no localized message.
        errorMessage.value = e.localizedMessage ?: "Google sign in failed. Please try again."
    }
}
