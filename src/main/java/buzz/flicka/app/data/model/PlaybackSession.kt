/*
 * Carries a playback check's outcome: authorization, optional stream URL, quality cap, minutes
 * left and reason.
 */
package buzz.flicka.app.data.model

data class PlaybackSession(
    val authorized: Boolean,
    val streamUrl: String?,
    val maxQuality: String?,
    val remainingMinutes: Int?,
    val reason: String? = null
)
