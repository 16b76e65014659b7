/*
 * Releases audio focus when a Compose disposable effect is disposed, using the request object
 * supplied at construction.
 */
package buzz.flicka.app.ui.player

import android.media.AudioFocusRequest
import android.media.AudioManager

import androidx.compose.runtime.DisposableEffectResult

class AudioFocusReleaseDisposable(
    private val audioManager: AudioManager,
    private val audioFocusRequest: AudioFocusRequest
) : DisposableEffectResult {
    override fun dispose() {
        // Android matches this against the request passed when focus was requested, so it must be
        // that same instance.
        audioManager.abandonAudioFocusRequest(audioFocusRequest)
    }
}
