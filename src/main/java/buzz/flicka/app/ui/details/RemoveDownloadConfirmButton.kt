/*
 * Renders the Remove button of the delete-download dialog. A tap closes the dialog, asks
 * DownloadRepository to delete the download for activeContentId, then shows a short toast.
 */
package buzz.flicka.app.ui.details

import android.content.Context
import android.widget.Toast
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import buzz.flicka.app.data.download.DownloadRepository
import buzz.flicka.app.ui.theme.netflixRed

internal class RemoveDownloadConfirmButton(
    private val activeContentId: MutableState<String>,
    private val context: Context,
    private val showDeleteDownloadDialog: MutableState<Boolean>,
) {

    /**
     * activeContentId is read when tapped, not when this class is built, so the removal targets
     * whatever title is active at that moment.
     */
    private fun removeDownload() {
        showDeleteDownloadDialog.value = false
        DownloadRepository.removeDownload(activeContentId.value, context)
        Toast.makeText(context, "Download removed from device", Toast.LENGTH_SHORT).show()
    }

    @Composable
    operator fun invoke() {
        Button(
            onClick = { removeDownload() },
            colors = ButtonDefaults.buttonColors(containerColor = netflixRed),
            content = { Text("Remove") },
        )
    }
}
