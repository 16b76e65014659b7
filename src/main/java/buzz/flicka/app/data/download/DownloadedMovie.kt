package buzz.flicka.app.data.download

/**
 * One offline download as DownloadRepository keeps it: its metadata, its progress while it runs
 * and the local file once it is complete.
 */
data class DownloadedMovie(
    val id: String,
    val title: String,
    val djName: String,
    val posterUrl: String?,
    val sizeMb: Int = 0,
    val quality: String,
    val isSeries: Boolean,
    val streamUrl: String,
    val progress: Float,
    val downloadedBytes: Long = 0L,
    val totalBytes: Long = 0L,
    val speedText: String = "",
    val etaText: String = "",
    val isDownloading: Boolean,
    val isPaused: Boolean,
    val isCompleted: Boolean,
    val localFilePath: String? = null
) {
    val fileSizeMb: Int get() = sizeMb
    val progressFraction: Float get() = progress
}
