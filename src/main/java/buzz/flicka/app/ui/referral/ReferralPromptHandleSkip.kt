/*
 * Tells the server the referral prompt was skipped, then dismisses it locally; it differs from the
 * close path only in the reason it sends.
 */
package buzz.flicka.app.ui.referral

import buzz.flicka.app.core.network.NetworkClient
import buzz.flicka.app.core.network.ReferralDismissRequest
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.tasks.await

internal suspend fun handleSkip(
    auth: FirebaseAuth,
    onDismissRequest: () -> Unit
) {
    try {
        val idToken = auth.currentUser?.getIdToken(false)?.await()?.token
        if (!idToken.isNullOrBlank()) {
            NetworkClient.flickaApi.dismissReferralPopup(
                "Bearer $idToken",
                ReferralDismissRequest("skipped")
            )
        }
    } catch (_: Exception) {
        // Failures don't prevent dismissal.
    }
    // Reached even when the request throws, since exceptions are swallowed above.
    onDismissRequest()
}
