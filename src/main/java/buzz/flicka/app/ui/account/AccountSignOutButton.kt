/*
 * Confirms sign-out from a dialog. The click hides the dialog at once, then, in the caller's
 * coroutine scope, ends the push-notification session, the Google sign-in client session and the
 * app's own auth session, and finally calls onSignOutSuccess.
 */
package buzz.flicka.app.ui.account

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import buzz.flicka.app.core.auth.AuthRepository
import buzz.flicka.app.core.push.OneSignalManager
import buzz.flicka.app.ui.theme.netflixRed
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun AccountSignOutButton(
    scope: CoroutineScope,
    context: Context,
    authRepo: AuthRepository,
    onSignOutSuccess: () -> Unit,
    showSignOutDialog: MutableState<Boolean>
) {
    TextButton(
        onClick = {
            showSignOutDialog.value = false
            scope.launch {
                // Failures from the push and Google steps are swallowed so they cannot stop the
                // app's own sign-out below.
                try { OneSignalManager.logout() } catch (_: Exception) {}
                // Also sign out of the Google client
                try {
                    val gso = GoogleSignInOptions.Builder(
                        GoogleSignInOptions.DEFAULT_SIGN_IN
                    ).build()
                    // signOut() returns a Task that is not awaited, so the following steps run
                    // without waiting for it to finish.
                    GoogleSignIn.getClient(context, gso).signOut()
                } catch (_: Exception) {}
                authRepo.signOut()
                // Reached only if authRepo.signOut() returns normally.
                onSignOutSuccess()
            }
        },
        content = { Text("Sign Out", color = netflixRed, fontWeight = FontWeight.Bold) }
    )
}
