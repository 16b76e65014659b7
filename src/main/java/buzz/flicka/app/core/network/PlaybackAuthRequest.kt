/*
 * Request body naming content to authorize for playback, episode optional.
 */
package buzz.flicka.app.core.network

data class PlaybackAuthRequest(
    val contentId: String,
    val contentType: String,
    val episodeId: String? = null
)
