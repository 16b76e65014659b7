/*
 * Restores the window on effect disposal: clears keep-screen-on, shows the system bars again and
 * lets the decor fit system windows. A null window makes it a no-op.
 */
package buzz.flicka.app.ui.player

import android.view.Window
import android.view.WindowManager

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

internal class WindowFlagsDisposable(
    private val window: Window?
) : DisposableEffectResult {
    override fun dispose() {
        window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window?.let { w ->
            val insetsController = WindowCompat.getInsetsController(w, w.decorView)
            insetsController.show(WindowInsetsCompat.Type.systemBars())
            WindowCompat.setDecorFitsSystemWindows(w, true)
        }
    }
}
