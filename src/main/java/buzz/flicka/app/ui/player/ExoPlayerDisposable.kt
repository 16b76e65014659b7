package buzz.flicka.app.ui.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.media3.exoplayer.ExoPlayer

// ── Exo Player Release ──

internal class ExoPlayerDisposable(
    exoPlayerState: MutableState<ExoPlayer?>
) : DisposableEffectResult {
    // Read at dispose time so the current player is released
    private val exoPlayer by exoPlayerState

    /**
     * Releases whichever player the state holds at dispose time. Does nothing if none.
     */
    override fun dispose() {
        exoPlayer?.release()
    }
}
