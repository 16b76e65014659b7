/*
 * Submits a referral code for the signed-in user and reports the outcome through Compose state. It
 * fetches a Firebase ID token and sends the trimmed, upper-cased code and the source with a bearer
 * header. It then either calls onSuccess with the referrer name or puts a message in
 * validationError, and isSubmitting is cleared on every exit.
 */
package buzz.flicka.app.ui.referral

import android.content.Context
import androidx.compose.runtime.MutableState
import buzz.flicka.app.R
import buzz.flicka.app.core.network.NetworkClient
import buzz.flicka.app.core.network.ReferralApplyRequest
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.tasks.await

internal suspend fun handleApply(
    auth: FirebaseAuth,
    source: String,
    onSuccess: (referrerName: String) -> Unit,
    context: Context,
    validationError: MutableState<String?>,
    isSubmitting: MutableState<Boolean>,
    codeText: MutableState<String>
) {
    try {
        // Passing false reuses a cached token while it is still valid; no user or a blank token
        // ends the call here.
        val idToken = auth.currentUser?.getIdToken(false)?.await()?.token
        if (idToken.isNullOrBlank()) {
            validationError.value = "Authentication expired"
            isSubmitting.value = false
            return
        }

        // For example, " ab12 " is sent as "AB12".
        val code = codeText.value.trim().uppercase()
        val response = NetworkClient.flickaApi.applyReferralCode(
            "Bearer $idToken",
            ReferralApplyRequest(code, source)
        )
        val body = response.body()
        if (!response.isSuccessful || body == null) {
            validationError.value = "Failed to apply referral code."
            return
        }

        // Success needs both ok and result "applied"; a missing name falls back to "Friend".
        if (body.ok && body.result == "applied") {
            onSuccess(body.referrerName ?: "Friend")
            return
        }

        val errorMessage = when (body.result) {
            "own_code" -> context.getString(R.string.referral_error_own)
            "not_new_user" -> context.getString(R.string.referral_error_not_new)
            "rate_limited" -> context.getString(R.string.referral_error_rate_limited)
            else -> body.message.ifBlank { context.getString(R.string.referral_error_invalid) }
        }
        validationError.value = errorMessage
    } catch (e: CancellationException) {
        // Rethrown so that coroutine cancellation is not reported as a network error.
        throw e
    } catch (e: Exception) {
        validationError.value = e.localizedMessage ?: "Network error."
    } finally {
        isSubmitting.value = false
    }
}
