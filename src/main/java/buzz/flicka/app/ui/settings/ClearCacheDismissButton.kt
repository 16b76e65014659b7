/*
 * Renders the cancel action of the clear-cache dialog. A click only sets the shared show flag to
 * false and leaves the cache untouched.
 */
package buzz.flicka.app.ui.settings

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Dismiss button of the clear-cache dialog; closes the dialog. */
internal class ClearCacheDismissButton(
  private val showClearCacheDialog: MutableState<Boolean>,
) {
  @Composable
  operator fun invoke() {
    TextButton(onClick = { showClearCacheDialog.value = false }) {
      Text(text = "Cancel")
    }
  }
}
