/*
 * Playback session reply; stream URL, quality cap and error are nullable.
 */
package buzz.flicka.app.core.network

data class PlaybackSessionResponse(
    val ok: Boolean,
    val streamUrl: String?,
    val maxQuality: String?,
    val remainingMinutes: Int?,
    val error: String?
)
