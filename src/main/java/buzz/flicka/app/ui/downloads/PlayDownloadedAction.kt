/*
 * Click handler that passes the captured downloaded movie's id to the onPlayDownloaded callback.
 */
package buzz.flicka.app.ui.downloads

import buzz.flicka.app.data.download.DownloadedMovie

internal class PlayDownloadedAction(
    private val onPlayDownloaded: (String) -> Unit,
    private val item: DownloadedMovie,
) : Function0<Unit> {
    override fun invoke() {
        onPlayDownloaded(item.id)
    }
}
