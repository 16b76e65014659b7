/*
 * Renders a Cancel text button that closes the customize-code dialog by clearing the shared
 * showCustomizeCodeDialog flag, and keeps it disabled while isSavingCustomCode is true.
 */
package buzz.flicka.app.ui.account

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class CancelCodeButton(
    private val showCustomizeCodeDialog: MutableState<Boolean>,
    private val isSavingCustomCode: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        TextButton(
            onClick = { showCustomizeCodeDialog.value = false },
            enabled = !isSavingCustomCode.value
        ) {
            Text("Cancel")
        }
    }
}
