/*
 * Returns the trimmed stream URL only for an authorized session; otherwise, or when blank, null.
 */
package buzz.flicka.app.data.playback

import buzz.flicka.app.data.model.PlaybackSession

fun authorizedPlaybackUrl(session: PlaybackSession?): String? {
    if (session?.authorized != true) {
        return null
    }

    return session.streamUrl
        ?.trim()
        ?.takeIf { it.isNotEmpty() }
}
