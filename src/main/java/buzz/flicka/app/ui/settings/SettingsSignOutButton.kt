/*
 * Renders a text button that, in order, clears the sign-out dialog flag, calls
 * UserSession.signOut, and then runs the caller's onSignOut callback.
 */
package buzz.flicka.app.ui.settings

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import buzz.flicka.app.core.auth.UserSession

internal class SettingsSignOutButton(
    private val onSignOut: () -> Unit,
    private val showSignOutDialog: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        TextButton(onClick = {
            showSignOutDialog.value = false
            UserSession.signOut()
            onSignOut()
        }) { SignOutLabel() }
    }
}
