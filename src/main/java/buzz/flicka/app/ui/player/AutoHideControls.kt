/*
 * Waits 4.5 seconds and then hides visible controls, once per call.
 */
package buzz.flicka.app.ui.player

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

suspend fun autoHideControls(
    controlsVisible: MutableState<Boolean>,
    isPlaying: MutableState<Boolean>,
    isLocked: MutableState<Boolean>
) {
    // The states are read only before the wait and are not checked again afterwards.
    if (controlsVisible.value && isPlaying.value && !isLocked.value) {
        delay(4500)
        controlsVisible.value = false
    }
}
