/*
 * Releases a registered broadcast receiver when the owning composable effect is disposed, by
 * unregistering it from the given context.
 */
package buzz.flicka.app.ui.player

import android.content.BroadcastReceiver
import android.content.Context

import androidx.compose.runtime.DisposableEffectResult

// ── Noisy Receiver ──

internal class NoisyReceiverDisposable(
    private val context: Context,
    private val noisyReceiver: BroadcastReceiver
) : DisposableEffectResult {
    override fun dispose() {
        context.unregisterReceiver(noisyReceiver)
    }
}
