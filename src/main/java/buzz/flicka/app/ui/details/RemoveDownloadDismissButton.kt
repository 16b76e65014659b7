/*
 * Renders the Cancel button of the delete-download dialog; tapping it only clears the shared
 * showDeleteDownloadDialog flag, so no download is removed.
 */
package buzz.flicka.app.ui.details

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class RemoveDownloadDismissButton(
    private val showDeleteDownloadDialog: MutableState<Boolean>
) {

    @Composable
    operator fun invoke() {
        TextButton(
            onClick = { showDeleteDownloadDialog.value = false },
            content = { Text("Cancel") }
        )
    }
}
