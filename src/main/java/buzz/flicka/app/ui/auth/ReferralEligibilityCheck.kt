/*
 * After sign-in, asks the backend whether the current user qualifies for a referral prompt, then
 * either shows the prompt or finishes authentication; both paths clear isLoading.
 */
package buzz.flicka.app.ui.auth

import androidx.compose.runtime.MutableState
import buzz.flicka.app.core.network.NetworkClient
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.tasks.await

suspend fun referralEligibilityCheck(
    auth: FirebaseAuth, onAuthSuccess: () -> Unit,
    isLoading: MutableState<Boolean>,
    showReferralPrompt: MutableState<Boolean>
) {
    try {
        // getIdToken(false) does not force a refresh, so a cached token is used when one is held.
        // A missing user or a blank token skips the request.
        val token = auth.currentUser?.getIdToken(false)?.await()?.token
        if (!token.isNullOrBlank()) {
            val resp = NetworkClient.flickaApi.getReferralStatus("Bearer $token")
            if (resp.isSuccessful) {
                val body = resp.body()
                if (body != null && body.eligible) {
                    isLoading.value = false
                    showReferralPrompt.value = true
                    // Returning here keeps onAuthSuccess from running while the prompt is shown.
                    return
                }
            }
        }
    } catch (_: Exception) {
        // On any error, let the user through.
    }
    // This is reached on a missing token, a failed response, a null or ineligible body, or any
    // exception.
    isLoading.value = false
    onAuthSuccess()
}
