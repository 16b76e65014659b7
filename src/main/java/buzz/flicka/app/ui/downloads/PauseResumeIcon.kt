/*
 * Draws a 22dp toggle icon whose image, accessibility label and tint all follow
 * item.isDownloading: a pause icon while downloading, and a play icon labelled Resume otherwise.
 */
package buzz.flicka.app.ui.downloads

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import buzz.flicka.app.data.download.DownloadedMovie
import buzz.flicka.app.ui.theme.NetflixRed
import buzz.flicka.app.ui.theme.TextPrimary

@Composable
internal fun PauseResumeIcon(
    item: DownloadedMovie,
) {
    // Any item whose isDownloading is false shows the resume look, the same split
    // PauseResumeAction uses to choose between pausing and resuming.
    Icon(
        imageVector = if (item.isDownloading) Icons.Default.Pause else Icons.Default.PlayArrow,
        contentDescription = if (item.isDownloading) "Pause" else "Resume",
        modifier = Modifier.size(22.dp),
        tint = if (item.isDownloading) NetflixRed else TextPrimary
    )
}
