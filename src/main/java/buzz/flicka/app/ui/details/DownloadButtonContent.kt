/*
 * Draws the inside of a download button row: a leading icon or progress ring, an 8 dp gap, then a
 * bold label. Three status flags pick the visuals; the precedence between them differs slightly
 * for the icon, the tint and the label. The MutableState inputs are only read here, and the same
 * states are written by resolveDownloadAccess. That function's outcome therefore decides whether
 * the label shows a price.
 */
package buzz.flicka.app.ui.details

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import buzz.flicka.app.data.download.DownloadedMovie
import buzz.flicka.app.data.model.MovieItem
import buzz.flicka.app.ui.theme.netflixRed
import buzz.flicka.app.ui.theme.textPrimary
import buzz.flicka.app.ui.theme.textSecondary

@Suppress("LongParameterList")
@Composable
internal fun RowScope.DownloadButtonContent(
    isMovieDownloading: Boolean,
    downloadEntry: DownloadedMovie?,
    isMovieDownloaded: Boolean,
    isMoviePaused: Boolean,
    isPurchasedState: MutableState<Boolean>,
    isDirectPurchaseState: MutableState<Boolean>,
    movieState: MutableState<MovieItem?>,
) {
    // While downloading, a determinate ring replaces the icon even if the downloaded flag is also
    // set; with no download entry the ring sits at 0.
    if (isMovieDownloading) {
        CircularProgressIndicator(progress = { downloadEntry?.progressFraction ?: 0f }, modifier = Modifier.size(18.dp), color = netflixRed, strokeWidth = 2.dp)
    } else {
        // Downloaded wins over paused, so a movie flagged as both shows the check mark.
        val icon = when {
            isMovieDownloaded -> Icons.Default.Check
            isMoviePaused -> Icons.Default.PlayArrow
            else -> Icons.Default.Download
        }
        // The purchase flag only affects an idle, not-downloaded, not-paused button: purchased
        // gives textPrimary, otherwise netflixRed.
        val tint = when {
            isMovieDownloaded -> textPrimary
            isMoviePaused -> textSecondary
            isPurchasedState.value -> textPrimary
            else -> netflixRed
        }
        Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(18.dp), tint = tint)
    }
    Spacer(Modifier.width(8.dp))
    // The percentage truncates rather than rounds, so a fraction of 0.427 gives 42.7 and shows
    // "42%". A missing entry shows 0.
    val pct = ((downloadEntry?.progressFraction ?: 0f) * 100).toInt()
    // A non-blank speed text is wrapped as " (text)" after the percentage; a null or blank one
    // adds nothing.
    val speedSuffix = downloadEntry?.speedText?.takeIf { it.isNotBlank() }?.let { " ($it)" }.orEmpty()
    // The price is shown only when the movie is not downloaded, not downloading, not paused and
    // not a direct purchase. With no movie loaded, KES 10 is shown.
    val label = when {
        isMovieDownloaded -> "Downloaded Offline (✓)"
        isMovieDownloading -> "Downloading… $pct%$speedSuffix"
        isMoviePaused -> "Paused ($pct%) — Tap to Resume"
        isDirectPurchaseState.value -> "Download Offline"
        else -> "Download Offline (KES ${movieState.value?.priceKes ?: 10})"
    }
    val textColor = when {
        isMovieDownloaded -> textPrimary
        isMovieDownloading -> netflixRed
        isMoviePaused -> textSecondary
        else -> textPrimary
    }
    Text(text = label, color = textColor, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelLarge)
}
