/*
 * Renders the update dialog's main action button, which moves through three states read from
 * caller-owned state holders: download, then a disabled progress label while downloading, then
 * install. The state holders are only read here and handed to appUpdateDialogStartDownload, which
 * receives them along with the download request. A click installs only once downloadedFile is
 * non-null, so the download step has to set it before installing is offered.
 */
package buzz.flicka.app.core.update

import android.content.Context
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import buzz.flicka.app.ui.theme.netflixRed
import kotlinx.coroutines.CoroutineScope
import java.io.File

internal class AppUpdateButton(
    private val onDismiss: () -> Unit,
    private val context: Context,
    private val updateInfo: AppUpdateInfo,
    private val scope: CoroutineScope,
    private val isDownloading: MutableState<Boolean>,
    private val downloadedFile: MutableState<File?>,
    private val errorMessage: MutableState<String?>,
    private val downloadProgress: MutableIntState
) {
    @Composable
    operator fun invoke() {
        Button(
            enabled = !isDownloading.value,
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.buttonColors(containerColor = netflixRed),
            onClick = remember(
                onDismiss,
                context,
                updateInfo,
                scope
            ) {
                {
                    val file = downloadedFile.value
                    // A downloaded file takes priority: the dialog is dismissed before the
                    // installer is launched, and no second download starts.
                    if (file != null) {
                        onDismiss()
                        AppUpdateHelper.installApk(context, file, updateInfo)
                    } else if (!isDownloading.value) {
                        appUpdateDialogStartDownload(
                            scope,
                            isDownloading,
                            errorMessage,
                            downloadProgress,
                            context,
                            updateInfo,
                            downloadedFile
                        )
                    }
                }
            }
        ) {
            Text(
                text = when {
                    downloadedFile.value != null -> "Install Update"
                    isDownloading.value -> "Downloading... ${
                        downloadProgress.intValue
                    }%"
                    else -> "Download Update"
                },
                color = Color.White,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
