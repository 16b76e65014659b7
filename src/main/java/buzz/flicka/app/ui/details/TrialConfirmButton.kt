/*
 * Renders a button whose click launches a coroutine in the caller's scope. The coroutine sets the
 * claiming flag, builds a display title, awaits FreeTrialRepository.claimFreeTrial and then writes
 * back to the caller's states. All state is owned by the caller and passed in as MutableState, so
 * every write here updates the screen that holds it. While the claim runs, the button is disabled
 * and shows a spinner. On success it unlocks the title, shows a toast, waits and calls onPlay; on
 * failure it only closes the dialog and shows the error.
 */
package buzz.flicka.app.ui.details

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import buzz.flicka.app.data.model.EpisodeItem
import buzz.flicka.app.data.model.MovieItem
import buzz.flicka.app.data.trial.FreeTrialRepository
import buzz.flicka.app.ui.theme.netflixRed
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Confirm button of the free trial dialog: claims the trial, then starts playback after a short pause.
@Composable
internal fun TrialConfirmButton(
    scope: CoroutineScope,
    activeIsSeriesState: MutableState<Boolean>,
    activeContentIdState: MutableState<String>,
    context: Context,
    isPurchasedState: MutableState<Boolean>,
    onPlay: (String, String, String?) -> Unit,
    isClaimingTrialState: MutableState<Boolean>,
    episodesState: MutableState<List<EpisodeItem>>,
    movieState: MutableState<MovieItem?>,
    showTrialConfirmDialogState: MutableState<Boolean>,
    isDirectPurchaseState: MutableState<Boolean>,
    isEligibleForTrialState: MutableState<Boolean>,
) {
    // The val delegates are read only, and the var delegates are written inside the click
    // coroutine, so each assignment goes to the caller's MutableState.
    val activeIsSeries by activeIsSeriesState
    val activeContentId by activeContentIdState
    var isPurchased by isPurchasedState
    var isClaimingTrial by isClaimingTrialState
    val episodes by episodesState
    val movie by movieState
    var showTrialConfirmDialog by showTrialConfirmDialogState
    var isDirectPurchase by isDirectPurchaseState
    var isEligibleForTrial by isEligibleForTrialState

    Button(
        onClick = {
            scope.launch {
                isClaimingTrial = true
                // Series unlock their first episode only
                val firstEpisode = if (activeIsSeries) episodes.firstOrNull() else null
                val episodeId = firstEpisode?.id
                // Example: with a movie title "Night" and a blank first episode title, the title
                // is "Night – Episode 1". With no movie loaded, the series fallback "DJ Series"
                // takes the movie title's place.
                val title = if (firstEpisode != null) {
                    val seriesTitle = movie?.title ?: "DJ Series"
                    val episodeTitle = firstEpisode.title.takeIf { it.isNotBlank() }
                    "$seriesTitle \u2013 ${episodeTitle ?: "Episode 1"}"
                } else {
                    movie?.title ?: "DJ Movie"
                }
                // Suspends until the claim finishes and returns a Result. Its success value, when
                // not null, becomes the toast text.
                val result = FreeTrialRepository.claimFreeTrial(activeContentId, title, context, episodeId)
                // Both flags are cleared before branching, so the button is enabled again and the
                // dialog closes on success and on failure alike.
                isClaimingTrial = false
                showTrialConfirmDialog = false
                if (!result.isSuccess) {
                    // Failure changes no access state and does not play; it only reports the
                    // exception message, or a fallback when the message is null.
                    Toast.makeText(
                        context,
                        result.exceptionOrNull()?.message ?: "Failed to claim free movie",
                        Toast.LENGTH_LONG
                    ).show()
                } else {
                    isPurchased = true
                    isDirectPurchase = true
                    isEligibleForTrial = false
                    val message = if (activeIsSeries) {
                        result.getOrNull() ?: "Episode 1 unlocked for free!"
                    } else {
                        result.getOrNull() ?: "Movie unlocked for free!"
                    }
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show()
                    // delay is cancellable, so if the scope is cancelled during these 800 ms,
                    // onPlay is never called.
                    delay(800L)
                    // A series passes episodeId, which is null when the episode list was empty; a
                    // movie always passes null.
                    onPlay(
                        activeContentId,
                        if (activeIsSeries) "dj_series" else "dj_movie",
                        if (activeIsSeries) episodeId else null
                    )
                }
            }
        },
        enabled = !isClaimingTrial,
        colors = ButtonDefaults.buttonColors(containerColor = netflixRed)
    ) {
        if (isClaimingTrial) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                color = Color.Black,
                strokeWidth = 2.dp
            )
        } else {
            Text("Confirm & Watch Free", color = Color.White, fontWeight = FontWeight.Bold)
        }
    }
}
