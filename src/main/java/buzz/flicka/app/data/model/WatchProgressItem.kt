/*
 * Holds resume data for one title or episode; episodeNumber stays null unless set, and
 * progressFraction has no range check here.
 */
package buzz.flicka.app.data.model

data class WatchProgressItem(
    val contentId: String,
    val title: String,
    val poster: String?,
    val progressFraction: Float, // [0.0 - 1.0]
    val isSeries: Boolean = false,
    val episodeNumber: Int? = null,
    val durationLabel: String = "32m left"
)
