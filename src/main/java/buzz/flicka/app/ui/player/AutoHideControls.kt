package buzz.flicka.app.ui.player

import kotlinx.coroutines.delay

suspend fun autoHideControls(
    controlsVisible: androidx.compose.runtime.MutableState<Boolean>,
    isPlaying: androidx.compose.runtime.MutableState<Boolean>,
    isLocked: androidx.compose.runtime.MutableState<Boolean>
) {
    // Conditions are read once, before the 4.5 s wait, and not rechecked after it.
    if (controlsVisible.value && isPlaying.value && !isLocked.value) {
        delay(4500)
        controlsVisible.value = false
    }
}
