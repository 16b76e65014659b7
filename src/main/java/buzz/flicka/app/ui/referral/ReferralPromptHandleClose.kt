/*
 * Tells the server the referral prompt was closed, then dismisses it locally.
 */
package buzz.flicka.app.ui.referral

import buzz.flicka.app.core.network.NetworkClient
import buzz.flicka.app.core.network.ReferralDismissRequest
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.tasks.await

internal suspend fun handleClose(
    auth: FirebaseAuth,
    onDismissRequest: () -> Unit
) {
    try {
        val idToken = auth.currentUser?.getIdToken(false)?.await()?.token
        // Without a token the report is skipped, but dismissal still happens.
        if (!idToken.isNullOrBlank()) {
            NetworkClient.flickaApi.dismissReferralPopup(
                "Bearer $idToken",
                ReferralDismissRequest("closed")
            )
        }
    } catch (_: Exception) {
        // Failures don't prevent dismissal.
    }
    // Runs after the try block, so network errors never keep the prompt open.
    onDismissRequest()
}
