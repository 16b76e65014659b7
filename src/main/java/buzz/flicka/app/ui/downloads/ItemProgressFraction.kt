/*
 * Float supplier that returns the captured movie's progressFraction each time it is invoked.
 */
package buzz.flicka.app.ui.downloads

import buzz.flicka.app.data.download.DownloadedMovie

internal class ItemProgressFraction(
    private val item: DownloadedMovie,
) : Function0<Float> {
    override fun invoke(): Float {
        return item.progressFraction
    }
}
