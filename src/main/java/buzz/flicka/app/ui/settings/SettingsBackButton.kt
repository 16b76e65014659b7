/*
 * Renders an icon button showing BackButtonIcon that runs the supplied onBack callback when
 * tapped.
 */
package buzz.flicka.app.ui.settings

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class SettingsBackButton(private val onBack: () -> Unit) {
    @Composable
    operator fun invoke() {
        IconButton(onClick = onBack) { BackButtonIcon() }
    }
}
