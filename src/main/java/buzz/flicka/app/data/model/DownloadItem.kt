/*
 * Records one download entry, which defaults to completed with a progress fraction of 1; the
 * poster may be null.
 */
package buzz.flicka.app.data.model

data class DownloadItem(
    val id: String,
    val contentId: String,
    val title: String,
    val poster: String?,
    val sizeMb: Int,
    val status: DownloadStatus = DownloadStatus.COMPLETED,
    val progressFraction: Float = 1f
)
