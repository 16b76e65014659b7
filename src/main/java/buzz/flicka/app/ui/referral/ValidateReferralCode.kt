/*
 * Checks a referral code with the server after a short pause and writes the result into the
 * dialog's Compose states. If the calling coroutine is cancelled, the states are left to the newer
 * check. The signed-in user's ID token authorizes the request. A valid code, the user's own code,
 * an invalid code, rate limiting and network failures each set their own message and the validity
 * flag.
 */
package buzz.flicka.app.ui.referral

import android.content.Context
import androidx.compose.runtime.MutableState
import buzz.flicka.app.R
import buzz.flicka.app.core.network.NetworkClient
import buzz.flicka.app.core.network.ReferralValidateResponse
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.tasks.await
import retrofit2.Response

// Waits briefly, then checks the code with the server and updates the dialog's validation state.
internal suspend fun validateReferralCode(
    auth: FirebaseAuth,
    clean: String,
    context: Context,
    validationError: MutableState<String?>,
    isValidating: MutableState<Boolean>,
    validationResult: MutableState<String?>,
    isCodeValid: MutableState<Boolean>
) {
    // The delay is a suspension point, so a check cancelled within 400 ms stops here before any
    // token fetch or request.
    delay(400L)
    try {
        // Passing false reuses the cached token instead of forcing a refresh, and with no
        // signed-in user the chain yields null.
        val idToken = auth.currentUser?.getIdToken(false)?.await()?.token
        if (idToken.isNullOrBlank()) {
            validationError.value = "Sign-in required"
            isValidating.value = false
            // Returning here still runs the finally block below.
            return
        }
        val response: Response<ReferralValidateResponse> =
            NetworkClient.flickaApi.validateReferralCode("Bearer $idToken", clean)
        if (response.isSuccessful && response.body() != null) {
            val body = response.body()!!
            if (body.valid) {
                // A null referrer name falls back to Friend, so referral_valid_from always gets a
                // name when the code is valid.
                val firstName = body.referrerFirstName ?: "Friend"
                validationResult.value = context.getString(R.string.referral_valid_from, firstName)
                validationError.value = null
                isCodeValid.value = true
            } else {
                isCodeValid.value = false
                validationResult.value = null
                // A null isOwnCode counts as not own, so only an explicit true selects the
                // own-code message.
                validationError.value = if (body.isOwnCode == true) context.getString(R.string.referral_error_own) else context.getString(R.string.referral_error_invalid)
            }
        } else if (response.code() == 429) {
            validationError.value = context.getString(R.string.referral_error_rate_limited)
            isCodeValid.value = false
        } else {
            validationError.value = context.getString(R.string.referral_error_invalid)
            isCodeValid.value = false
        }
    } catch (e: CancellationException) {
        // A newer check cancelled this one; the dialog's state is the newer check's.
        throw e
    } catch (e: Exception) {
        validationError.value = "Network error. Please try again."
        isCodeValid.value = false
    } finally {
        // Clears the in-progress flag on every path, including sign-in failure and exceptions,
        // except a cancellation, whose newer check owns the flag.
        if (currentCoroutineContext().isActive) isValidating.value = false
    }
}
