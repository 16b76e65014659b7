/*
 * Maps single taps on the player to showing or hiding the controls, even while locked, and double
 * taps to 10-second seeks, back on the left half and forward on the right. A seek updates the
 * shown position before calling the player, then resumes playback.
 */
package buzz.flicka.app.ui.player

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.media3.exoplayer.ExoPlayer

suspend fun PointerInputScope.handleTapGestures(
    exoPlayer: MutableState<ExoPlayer?>,
    currentPositionMs: MutableLongState,
    durationMs: MutableLongState,
    isLocked: MutableState<Boolean>,
    controlsVisible: MutableState<Boolean>
) {
    detectTapGestures(
        onTap = {
            if (isLocked.value) {
                controlsVisible.value = !controlsVisible.value
            } else {
                controlsVisible.value = !controlsVisible.value
            }
        },
        onDoubleTap = { offset ->
            // Locked controls take no seek.
            exoPlayer.value?.takeUnless { isLocked.value }?.let { p ->
                if (offset.x < size.width / 2f) {
                    // At 7 s, a back seek lands on 0, not -3 s.
                    val nextPos = (p.currentPosition - 10_000L).coerceAtLeast(0L)
                    currentPositionMs.longValue = nextPos
                    p.seekTo(nextPos)
                } else {
                    // Capped at durationMs; if that is 0, a forward seek goes to 0.
                    val nextPos = (p.currentPosition + 10_000L).coerceAtMost(durationMs.longValue)
                    currentPositionMs.longValue = nextPos
                    p.seekTo(nextPos)
                }
                p.playWhenReady = true
            }
        }
    )
}
