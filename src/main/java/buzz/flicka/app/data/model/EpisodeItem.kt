/*
 * Holds one episode's details, optional media links, price and unlock state as an immutable value.
 */
package buzz.flicka.app.data.model

/**
 * Unset fields default to a locked episode priced 10 in season 1; equality compares every field,
 * not just id.
 */
data class EpisodeItem(
    val id: String,
    val episodeNumber: Int,
    val title: String,
    val overview: String = "",
    val stillPath: String? = null,
    val duration: String? = null,
    val videoId: String? = null,
    val vidId: String? = null,
    val streamUrl: String? = null,
    val downloadUrl: String? = null,
    val priceKes: Int = 10,
    val isUnlocked: Boolean = false,
    val seasonNumber: Int = 1,
    val seasonName: String = "Season 1",
    val seriesType: String? = null,
    val isMultiPart: Boolean = false
)
