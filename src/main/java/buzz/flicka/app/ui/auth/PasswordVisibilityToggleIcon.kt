/*
 * Draws the trailing icon of a password field: the crossed-out eye when the password is visible,
 * the open eye when hidden.
 */
package buzz.flicka.app.ui.auth

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import buzz.flicka.app.ui.theme.textSecondary

@Composable
fun PasswordVisibilityToggleIcon(passwordVisible: MutableState<Boolean>) {
    // Only reads passwordVisible. Nothing here changes it.
    Icon(
        imageVector = if (passwordVisible.value) Icons.Default.VisibilityOff else Icons.Default.Visibility,
        contentDescription = "Toggle password visibility",
        tint = textSecondary
    )
}
