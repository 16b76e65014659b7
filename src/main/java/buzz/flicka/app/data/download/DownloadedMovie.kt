package buzz.flicka.app.data.download

/**
 * One entry of DownloadRepository: what is saved or being saved for offline viewing, with its
 * progress as a fraction from 0 to 1.
 */
data class DownloadedMovie(
    val id: String,
    val title: String,
    val djName: String = "DJ Afro",
    val posterUrl: String? = null,
    val sizeMb: Int = 0,
    val quality: String = "1080p HD",
    val isSeries: Boolean = false,
    val streamUrl: String = "",
    val progress: Float = 0f,
    val downloadedBytes: Long = 0L,
    val totalBytes: Long = 0L,
    val speedText: String = "",
    val etaText: String = "",
    val isDownloading: Boolean = false,
    val isPaused: Boolean = false,
    val isCompleted: Boolean = false,
    val localFilePath: String? = null
) {
    // Callers read the size and the progress under these names too.
    val fileSizeMb: Int get() = sizeMb
    val progressFraction: Float get() = progress
}
