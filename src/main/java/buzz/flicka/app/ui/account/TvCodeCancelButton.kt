/*
 * Renders the Cancel action of the TV code dialog, whose only effect is to set the shared
 * dialog-visibility flag to false.
 */
package buzz.flicka.app.ui.account

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Suppress("NonSkippableComposable")
internal class TvCodeCancelButton(
    private val showTVConnectDialog: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // The click handler is remembered with no keys, so it keeps the flag holder captured on
        // first composition.
        TextButton(
            onClick = remember { {
                showTVConnectDialog.value = false
            } }
        ) {
            Text("Cancel")
        }
    }
}
