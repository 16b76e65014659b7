/*
 * Renders the confirm action of the clear-cache dialog. A click first sets the shared show flag to
 * false, then launches a coroutine in the given scope that deletes the cache directory and shows a
 * short toast.
 */
package buzz.flicka.app.ui.settings

import android.content.Context
import android.widget.Toast
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Confirm button of the clear-cache dialog; closes the dialog and deletes the app's cache dir. */
internal class ClearCacheConfirmButton(
  private val scope: CoroutineScope,
  private val context: Context,
  private val showClearCacheDialog: MutableState<Boolean>,
) {
  @Composable
  operator fun invoke() {
    TextButton(
        onClick = {
          showClearCacheDialog.value = false
          scope.launch {
            // The toast follows the deletion in the same coroutine, so it appears only after
            // deleteRecursively returns; its Boolean result is not checked.
            context.cacheDir.deleteRecursively()
            Toast.makeText(context, "Cache cleared!", Toast.LENGTH_SHORT).show()
          }
        }
    ) {
      Text(text = "Clear")
    }
  }
}
