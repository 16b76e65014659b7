/*
 * Removes a global layout listener from its view's tree observer when the owning Compose
 * disposable effect is disposed.
 */
package buzz.flicka.app.ui.common

import android.view.View
import android.view.ViewTreeObserver
import androidx.compose.runtime.DisposableEffectResult

internal class GlobalLayoutListenerDisposable(
  private val view: View,
  private val globalLayoutListener: ViewTreeObserver.OnGlobalLayoutListener,
) : DisposableEffectResult {
  override fun dispose() {
    view.viewTreeObserver.removeOnGlobalLayoutListener(globalLayoutListener)
  }
}
