/*
 * Draws the status icon at the top of the update dialog, reading the shared download-file and
 * error state holders each time it composes. The icon shape and the tint are chosen by separate
 * conditions, so the two can disagree when both values are set.
 */
package buzz.flicka.app.core.update

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import buzz.flicka.app.ui.theme.netflixRed
import java.io.File

internal class AppUpdateStatusIcon(
    private val downloadedFile: MutableState<File?>,
    private val errorMessage: MutableState<String?>
) {
    @Composable
    operator fun invoke() {
        val downloaded = downloadedFile.value
        val error = errorMessage.value
        Icon(
            if (downloaded != null) Icons.Default.CheckCircle
            else if (error != null) Icons.Default.ErrorOutline
            else Icons.Default.SystemUpdate,
            contentDescription = null,
            modifier = Modifier.size(36.dp),
            // Green only once the download finished without an error
            tint = if (error != null || downloaded == null)
                netflixRed else Color(0xFF4CAF50)
        )
    }
}
