/*
 * Renders a Cancel text button that closes the season-request dialog by clearing the shared dialog
 * flag, and disables it while the shared submitting flag is set.
 */
package buzz.flicka.app.ui.details

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class CancelButtonSection(
    private val showRequestSeasonDialog: MutableState<Boolean>,
    private val isSubmitting: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        TextButton(
            onClick = { showRequestSeasonDialog.value = false },
            enabled = !isSubmitting.value,
        ) {
            Text("Cancel")
        }
    }
}
