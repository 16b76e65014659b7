/*
 * Pieces of the downloads list for finished downloads: a section header, the row for one file, the
 * shared poster thumbnail and the route for a continue-watching item. A row keeps only its own
 * menu state. Play requests build small action objects around onPlayDownloaded and the movie.
 * Removal hands the movie, itemToDelete and showDeleteConfirmDialog to DeleteFromMenuAction, so
 * the confirmation belongs to whoever owns those states.
 */
package buzz.flicka.app.ui.downloads

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import buzz.flicka.app.data.download.DownloadedMovie
import buzz.flicka.app.data.model.WatchProgressItem
import buzz.flicka.app.ui.common.formatPosterUrl
import buzz.flicka.app.ui.navigation.Screen
import buzz.flicka.app.ui.theme.NetflixRed
import buzz.flicka.app.ui.theme.TextPrimary
import buzz.flicka.app.ui.theme.TextSecondary
import buzz.flicka.app.ui.theme.flickaCardBorder
import buzz.flicka.app.ui.theme.flickaSurface
import coil.compose.AsyncImage

/**
 * It emits its Text and Spacer with no container, so they stack only when the caller places them
 * in a Column.
 */
@Composable
internal fun DownloadedSectionHeader() {
    Text("Downloaded", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, color = TextPrimary)
    Spacer(Modifier.height(12.dp))
}

/**
 * A finished download: the card and its play button open it; its menu plays or deletes it (the
 * delete goes through the confirmation dialog).
 */
@Composable
internal fun DownloadedItem(
    movie: DownloadedMovie,
    onPlayDownloaded: (String) -> Unit,
    itemToDelete: MutableState<DownloadedMovie?>,
    showDeleteConfirmDialog: MutableState<Boolean>
) {
    // Remembered per row, so each row's menu opens and closes on its own.
    var menuOpen by remember { mutableStateOf(false) }
    // The vertical padding comes before clip, which leaves a 6dp gap outside each card. clickable
    // sits inside the rounded background, and the last 12dp padding is inner spacing. Each tap
    // builds a new PlayDownloadedFromCard and invokes it at once.
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp).clip(RoundedCornerShape(10.dp))
            .background(flickaSurface).clickable(onClick = { PlayDownloadedFromCard(onPlayDownloaded, movie).invoke() }).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        DownloadPoster(movie)
        Column(modifier = Modifier.weight(1f).padding(horizontal = 12.dp)) {
            Text(movie.title, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold, color = TextPrimary, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text("${movie.djName} \u00B7 ${movie.quality}", style = MaterialTheme.typography.bodySmall, color = TextSecondary)
            // fileSizeMb is printed as it is: 700 gives "700 MB · Downloaded".
            Text("${movie.fileSizeMb} MB \u00B7 Downloaded", style = MaterialTheme.typography.bodySmall, color = TextSecondary)
        }
        IconButton(onClick = { PlayDownloadedAction(onPlayDownloaded, movie).invoke() }) {
            Icon(Icons.Default.PlayCircle, contentDescription = "Play", tint = NetflixRed)
        }
        // The Box anchors the dropdown to the More button, so the menu opens next to it.
        Box {
            IconButton(onClick = { menuOpen = true }) {
                Icon(Icons.Default.MoreVert, contentDescription = "More", tint = TextSecondary)
            }
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                // Each menu item closes the menu first and then runs its action. The remove entry
                // passes the movie and both dialog states to DeleteFromMenuAction.
                DropdownMenuItem(text = { Text("Play") }, onClick = { menuOpen = false; PlayDownloadedFromMenu(onPlayDownloaded, movie).invoke() })
                DropdownMenuItem(text = { Text("Remove Download") }, onClick = { menuOpen = false; DeleteFromMenuAction(movie, itemToDelete, showDeleteConfirmDialog).invoke() })
            }
        }
    }
}

/** The route a continue-watching card opens: the title's details. */
internal fun WatchProgressItem.toDeepLink(): String = Screen.Details.createRoute(contentId, isSeries)

/** The poster thumbnail of a download row, shared by the downloaded and in-progress rows. */
@Composable
internal fun DownloadPoster(movie: DownloadedMovie) {
        // The poster is fixed at 56 by 80dp and cropped, and its URL goes through formatPosterUrl.
        // The flickaCardBorder fill shows until an image is drawn.
        AsyncImage(
            model = movie.posterUrl.formatPosterUrl(),
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier.size(width = 56.dp, height = 80.dp).clip(RoundedCornerShape(6.dp)).background(flickaCardBorder)
        )
}
