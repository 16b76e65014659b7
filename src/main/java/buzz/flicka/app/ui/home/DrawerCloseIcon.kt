/*
 * Draws the filled Material Close icon tinted textSecondary, with "Fermer" as the content
 * description that accessibility services read aloud.
 */
package buzz.flicka.app.ui.home

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import buzz.flicka.app.ui.theme.textSecondary

internal val DrawerCloseIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Close, "Fermer", tint = textSecondary)
}
