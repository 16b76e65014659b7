/*
 * Draws one unfinished download with its progress and controls. The status text comes from the
 * DownloadedMovie fields, while the play button depends on DownloadRepository.isPlayable with the
 * context. Play, pause or resume, and delete each build a small action object on tap, so the row
 * keeps no state of its own. InProgressFooter is the spacer placed after this section.
 */
package buzz.flicka.app.ui.downloads

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import buzz.flicka.app.data.download.DownloadRepository
import buzz.flicka.app.data.download.DownloadedMovie
import buzz.flicka.app.ui.theme.NetflixRed
import buzz.flicka.app.ui.theme.TextPrimary
import buzz.flicka.app.ui.theme.TextSecondary
import buzz.flicka.app.ui.theme.flickaCardBorder
import buzz.flicka.app.ui.theme.flickaSurface

/**
 * A running or paused download: progress, bytes, speed and ETA, pause or resume, delete (through
 * the confirmation dialog), and play once DownloadRepository finds enough of the file on disk.
 */
@Composable
internal fun InProgressDownloadItem(
    movie: DownloadedMovie,
    onPlayDownloaded: (String) -> Unit,
    context: Context,
    itemToDelete: MutableState<DownloadedMovie?>,
    showDeleteConfirmDialog: MutableState<Boolean>
) {
    // Unlike the finished row, the card itself is not clickable; only its buttons act.
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp).clip(RoundedCornerShape(10.dp))
            .background(flickaSurface).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        DownloadPoster(movie)
        Column(modifier = Modifier.weight(1f).padding(horizontal = 12.dp)) {
            Text(movie.title, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold, color = TextPrimary, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text("${movie.djName} \u00B7 ${movie.quality}", style = MaterialTheme.typography.bodySmall, color = TextSecondary)
            Spacer(Modifier.height(6.dp))
            // The bar's fraction comes from ItemProgressFraction, while the percentage text below
            // uses movie.progressFraction directly.
            LinearProgressIndicator(progress = { ItemProgressFraction(movie).invoke() }, modifier = Modifier.fillMaxWidth(), color = NetflixRed, trackColor = flickaCardBorder)
            Spacer(Modifier.height(4.dp))
            // The total is appended only when totalBytes is above zero, so an unknown size shows
            // only the bytes downloaded so far.
            val sizeText = DownloadRepository.formatSize(movie.downloadedBytes) +
                (if (movie.totalBytes > 0L) " / " + DownloadRepository.formatSize(movie.totalBytes) else "")
            // toInt truncates, so 0.437 shows as "43%". Blank speed or ETA texts are filtered out,
            // so no empty pieces sit between the dots.
            Text(
                listOf("${(movie.progressFraction * 100).toInt()}%", sizeText, movie.speedText, movie.etaText)
                    .filter { it.isNotBlank() }.joinToString(" \u00B7 "),
                style = MaterialTheme.typography.bodySmall, color = TextSecondary
            )
        }
        // This check runs during composition, so the button appears only on a recomposition after
        // the file becomes playable.
        if (DownloadRepository.isPlayable(movie.id, context)) {
            IconButton(onClick = { PlayWhileDownloadingAction(onPlayDownloaded, movie).invoke() }) {
                Icon(Icons.Default.PlayCircle, contentDescription = "Play", tint = TextPrimary)
            }
        }
        // PauseResumeAction also receives the context, and PauseResumeIcon chooses its icon from
        // the movie.
        IconButton(onClick = { PauseResumeAction(movie, context).invoke() }) { PauseResumeIcon(movie) }
        // The movie and both dialog states go to DeleteFromCardAction; nothing is removed directly
        // here.
        IconButton(onClick = { DeleteFromCardAction(movie, itemToDelete, showDeleteConfirmDialog).invoke() }) {
            Icon(Icons.Default.Delete, contentDescription = "Delete", tint = TextSecondary)
        }
    }
}

/**
 * Leaves 20dp after the in-progress section.
 */
@Composable
internal fun InProgressFooter() {
    Spacer(Modifier.height(20.dp))
}
