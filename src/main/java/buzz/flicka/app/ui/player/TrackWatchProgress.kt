/*
 * Runs a half-second loop while a player exists, copying its position and duration into UI state
 * and saving watch progress to the catalogue at most once per 15 seconds of played position.
 */
package buzz.flicka.app.ui.player

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import buzz.flicka.app.data.catalogue.CatalogueRepository
import kotlinx.coroutines.delay

suspend fun trackWatchProgress(
    repository: CatalogueRepository,
    contentId: String,
    contentType: String,
    episodeId: String?,
    exoPlayer: MutableState<ExoPlayer?>,
    isSeeking: MutableState<Boolean>,
    currentPositionMs: MutableLongState,
    durationMs: MutableLongState,
    isPlaying: MutableState<Boolean>
) {
    var lastSavedPos = 0L
    while (exoPlayer.value != null) {
        val pos = exoPlayer.value?.currentPosition ?: 0L
        // This is skipped while seeking, so the loop does not overwrite the dragged position.
        if (!isSeeking.value) {
            currentPositionMs.longValue = pos
        }
        
        val dur = exoPlayer.value?.duration ?: 0L
        if (dur > 0) durationMs.longValue = dur
        
        if (isPlaying.value && dur > 0) {
            // If progress was saved at 30 s, the next save waits for position 45 s.
            if (pos - lastSavedPos >= 15_000L) { // every 15 seconds
                repository.saveWatchProgress(contentId, contentType, episodeId?.takeIf { it != "none" }, pos, dur)
                lastSavedPos = pos
            }
        }
        delay(500)
    }
}
