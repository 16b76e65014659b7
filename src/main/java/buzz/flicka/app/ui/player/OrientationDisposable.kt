/*
 * On effect disposal, resets the requested orientation of the activity found from the context to
 * unspecified, doing nothing when none is found.
 */
package buzz.flicka.app.ui.player

import android.content.Context
import android.content.pm.ActivityInfo

import androidx.compose.runtime.DisposableEffectResult

internal class OrientationDisposable(
    private val context: Context
) : DisposableEffectResult {
    override fun dispose() {
        val activity = context.findActivity()
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }
}
