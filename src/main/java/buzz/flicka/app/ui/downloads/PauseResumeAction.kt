/*
 * Toggle handler that calls DownloadRepository.pauseDownload by id when the captured item's
 * isDownloading is true. In every other case it calls resumeDownload.
 */
package buzz.flicka.app.ui.downloads

import android.content.Context
import buzz.flicka.app.data.download.DownloadRepository
import buzz.flicka.app.data.download.DownloadedMovie

internal class PauseResumeAction(
    private val item: DownloadedMovie,
    private val context: Context,
) : Function0<Unit> {
    override fun invoke() {
        if (item.isDownloading) {
            DownloadRepository.pauseDownload(item.id, context)
        } else {
            DownloadRepository.resumeDownload(item.id, context)
        }
    }
}
