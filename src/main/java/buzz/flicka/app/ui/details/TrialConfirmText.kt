/*
 * Builds the free-trial confirmation sentence for the current title, with the series or movie
 * wording chosen by activeIsSeries.
 */
package buzz.flicka.app.ui.details

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import buzz.flicka.app.data.model.EpisodeItem
import buzz.flicka.app.data.model.MovieItem
import buzz.flicka.app.ui.theme.textSecondary

/**
 * Holds the state holders rather than their values, so each invoke reads the current ones and a
 * recomposition picks up a changed title, type or episode list.
 */
internal class TrialConfirmText(
    private val activeIsSeries: MutableState<Boolean>,
    private val episodes: MutableState<List<EpisodeItem>>,
    private val movie: MutableState<MovieItem?>,
) {
    @Composable
    operator fun invoke() {
        val text =
            if (activeIsSeries.value) {
                val firstEp = episodes.value.firstOrNull()
                // Only the first episode is named. An empty list, a null title or a blank title
                // all show "Episode 1".
                val epLabel = firstEp?.title?.takeIf { it.isNotBlank() } ?: "Episode 1"
                "Use your free trial on \"${movie.value?.title} – $epLabel\"? You get one free episode per account. The rest of the series requires purchase."
            } else {
                "Use your free movie on \"${movie.value?.title}\"? You get one free movie per account."
            }
        Text(
            text = text,
            style = MaterialTheme.typography.bodyMedium,
            color = textSecondary,
        )
    }
}
