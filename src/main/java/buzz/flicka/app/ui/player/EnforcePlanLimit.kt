/*
 * Polls subscription status while a player exists; the first inactive result pauses playback and
 * shows the plan-expired dialog.
 */
package buzz.flicka.app.ui.player

import androidx.media3.exoplayer.ExoPlayer
import buzz.flicka.app.core.access.AccessControlRepository
import kotlinx.coroutines.delay

suspend fun enforcePlanLimit(
    repository: AccessControlRepository,
    isStreamingOnPlan: androidx.compose.runtime.MutableState<Boolean>,
    exoPlayer: androidx.compose.runtime.MutableState<ExoPlayer?>,
    showPlanExpiredDialog: androidx.compose.runtime.MutableState<Boolean>
) {
    // Nothing is checked unless streaming is on a plan.
    if (!isStreamingOnPlan.value) return
    while (exoPlayer.value != null) {
        delay(25_000L) // check every 25 seconds
        val isActive = repository.checkSubscriptionActive()
        if (!isActive) {
            exoPlayer.value?.pause()
            showPlanExpiredDialog.value = true
            // Polling stops after the first lapse, so the dialog is raised once.
            break
        }
    }
}
