/*
 * Renders the Cancel button of the buy-to-download dialog; tapping it only sets the shared
 * showPlanDownloadBlockDialog to false and leaves the purchase sheet untouched.
 */
package buzz.flicka.app.ui.details

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class BuyToDownloadDismissButton(
    private val showPlanDownloadBlockDialog: MutableState<Boolean>
) {

    @Composable
    operator fun invoke() {
        TextButton(
            onClick = { showPlanDownloadBlockDialog.value = false },
            content = { Text("Cancel") }
        )
    }
}
