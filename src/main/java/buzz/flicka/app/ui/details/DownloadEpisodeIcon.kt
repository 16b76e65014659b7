/*
 * Shows a download icon for one episode, tinted green when the download repository reports that
 * episode's id as downloaded.
 */
package buzz.flicka.app.ui.details

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import buzz.flicka.app.data.download.DownloadRepository
import buzz.flicka.app.data.model.EpisodeItem
import buzz.flicka.app.ui.theme.flickaGreen
import buzz.flicka.app.ui.theme.textSecondary

internal class DownloadEpisodeIcon(
    private val ep: EpisodeItem,
) {
    @Composable
    operator fun invoke() {
        // The repository is asked again on each composition, so the tint matches whatever it
        // reports at that moment.
        val isDownloaded = DownloadRepository.isDownloaded(ep.id)
        Icon(
            Icons.Default.Download,
            contentDescription = "Download Episode",
            tint = if (isDownloaded) flickaGreen else textSecondary,
        )
    }
}
