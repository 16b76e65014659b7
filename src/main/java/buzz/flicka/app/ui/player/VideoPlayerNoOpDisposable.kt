/*
 * A disposable effect result whose dispose does nothing, for effects without cleanup.
 */
package buzz.flicka.app.ui.player

import androidx.compose.runtime.DisposableEffectResult

class VideoPlayerNoOpDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
