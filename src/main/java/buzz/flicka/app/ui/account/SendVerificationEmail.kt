/*
 * Suspending action that asks Firebase Auth to send a verification email to the user. It waits for
 * the task to finish, then shows a long toast with the user's address.
 */
package buzz.flicka.app.ui.account

import android.content.Context
import android.widget.Toast
import com.google.firebase.auth.FirebaseUser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.tasks.await

class SendVerificationEmail(
    private val user: FirebaseUser?,
    private val context: Context
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Any exception from sending or awaiting lands in the catch, which shows the same
        // rate-limit message whatever the cause.
        try {
            user?.sendEmailVerification()?.await()
            Toast.makeText(context, "Verification email sent to ${user?.email}!", Toast.LENGTH_LONG).show()
        } catch (e: Exception) {
            Toast.makeText(context, "Email rate limited. Please check your inbox.", Toast.LENGTH_SHORT).show()
        }
    }
}
