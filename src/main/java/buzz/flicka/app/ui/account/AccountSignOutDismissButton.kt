/*
 * Cancel action for the sign-out dialog: it only writes false to the caller-owned flag, closing
 * the dialog without signing out.
 */
package buzz.flicka.app.ui.account

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import buzz.flicka.app.ui.theme.textSecondary

@Composable
internal fun AccountSignOutDismissButton(showSignOutDialog: MutableState<Boolean>) {
    TextButton(
        onClick = { showSignOutDialog.value = false },
        content = { Text("Cancel", color = textSecondary) }
    )
}
