/*
 * Renders the episode or part list section of a details screen as one lazy-list item, driven
 * entirely by MutableState holders passed into the constructor and shared with the enclosing
 * screen. Reading each holder's value during composition subscribes the section, so writes from
 * the click handlers here, or from elsewhere, recompose the header, rows and summary. Two modes
 * are switched by isBulkSelecting. In normal mode a row tap opens the episode detail sheet and the
 * download icon calls downloadSingleEpisode. In bulk mode taps edit selectedEpisodeIds and a
 * priced summary appears. The purchase sheet and request dialog are only requested by raising
 * flags; showing them is left to whoever observes those flags.
 */
package buzz.flicka.app.ui.details

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import buzz.flicka.app.core.access.AccessControlRepository
import buzz.flicka.app.data.model.EpisodeItem
import buzz.flicka.app.data.model.MovieItem
import buzz.flicka.app.ui.common.formatPosterUrl
import buzz.flicka.app.ui.theme.FlickaCard
import buzz.flicka.app.ui.theme.FlickaCardBorder
import buzz.flicka.app.ui.theme.FlickaDark
import buzz.flicka.app.ui.theme.FlickaGold
import buzz.flicka.app.ui.theme.FlickaSurface
import buzz.flicka.app.ui.theme.NetflixRed
import buzz.flicka.app.ui.theme.TextPrimary
import buzz.flicka.app.ui.theme.TextSecondary
import coil.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope

/**
 * Episode / part list section of the details screen, with bulk selection,
 * per-episode download and the request-more-episodes entry.
 */
internal class EpisodeListItemContent(
    private val isBulkSelecting: MutableState<Boolean>,
    private val selectedEpisodeIds: MutableState<Set<String>>,
    private val episodes: MutableState<List<EpisodeItem>>,
    private val activeIsSeries: MutableState<Boolean>,
    private val selectedEpisode: MutableState<EpisodeItem?>,
    private val showEpisodeDetailSheet: MutableState<Boolean>,
    private val context: Context,
    private val scope: CoroutineScope,
    private val accessRepo: AccessControlRepository,
    private val activeContentId: MutableState<String>,
    private val permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val permissionsToRequest: Array<String>,
    private val onNavigateToDownloads: () -> Unit,
    private val movie: MutableState<MovieItem?>,
    private val isPurchased: MutableState<Boolean>,
    private val purchasedEpisodeIds: MutableState<Set<String>>,
    private val pendingEpisodeId: MutableState<String?>,
    private val customPurchaseMovie: MutableState<MovieItem?>,
    private val pendingDownloadMovie: MutableState<MovieItem?>,
    private val snackbarHostState: SnackbarHostState,
    private val planBlockDownloadMessage: MutableState<String>,
    private val showPlanDownloadBlockDialog: MutableState<Boolean>,
    private val showPurchaseSheet: MutableState<Boolean>,
    private val requestSeasonInput: MutableState<String>,
    private val showRequestSeasonDialog: MutableState<Boolean>,
) {
    /**
     * Declared on LazyItemScope, so it can only be called inside a lazy list item block. Episodes
     * are laid out with a plain loop in a Column, so every episode row is composed together rather
     * than lazily one by one.
     */
    @Composable
    fun LazyItemScope.Content() {
        // Horizontal padding is applied once here, so the header, every row, the summary and the
        // request button share the same side insets.
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Header row, with the title and price column at the start and the action buttons at
            // the end, pushed apart by SpaceBetween.
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    // Bulk mode is checked before the series flag, so while selecting the title
                    // always shows the count, e.g. 3 chosen out of 8 gives "3 of 8 Selected".
                    // Outside bulk mode the series flag only picks the word "Episodes" or "Parts".
                    val titleText = when {
                        isBulkSelecting.value -> "${selectedEpisodeIds.value.size} of ${episodes.value.size} Selected"
                        activeIsSeries.value -> "Episodes (${episodes.value.size})"
                        else -> "Parts (${episodes.value.size})"
                    }
                    Text(text = titleText, color = TextPrimary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                    // In bulk mode the total is the selection count times 10, so 4 selected gives
                    // "KES 40 Total". Series show a fixed 10 per episode. Otherwise the first
                    // item's priceKes is used, falling back to 5 when the list is empty or that
                    // price is null.
                    val priceText = when {
                        isBulkSelecting.value -> "KES ${selectedEpisodeIds.value.size * 10} Total"
                        activeIsSeries.value -> "KES 10 / episode"
                        else -> {
                            val defaultPrice = episodes.value.firstOrNull()?.priceKes ?: 5
                            "KES $defaultPrice / part"
                        }
                    }
                    // Gold marks the running bulk total, and red marks the per-item rate.
                    Text(text = priceText, color = if (isBulkSelecting.value) FlickaGold else NetflixRed, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodySmall)
                }
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    // While selecting, the Select All and Cancel controls take the place of the
                    // Bulk Unlock button.
                    if (isBulkSelecting.value) {
                        // The toggle compares set size with list size. With 5 episodes and 2
                        // selected, the press selects all 5 ids; pressing again at 5 of 5 clears
                        // the set. The selection is replaced wholesale rather than merged.
                        TextButton(
                            onClick = {
                                if (selectedEpisodeIds.value.size == episodes.value.size) {
                                    selectedEpisodeIds.value = emptySet()
                                } else {
                                    selectedEpisodeIds.value = episodes.value.map { it.id }.toSet()
                                }
                            },
                            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp)
                        ) {
                            // Uses the same size comparison as the onClick above, so the label
                            // always names the action the next press will perform.
                            val allSelected = selectedEpisodeIds.value.size == episodes.value.size
                            Text(if (allSelected) "Deselect All" else "Select All", color = FlickaGold, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        }
                        Spacer(Modifier.width(4.dp))
                        // Cancel leaves bulk mode and also empties the selection, so the summary
                        // disappears and the next bulk session starts with nothing chosen.
                        TextButton(
                            onClick = {
                                isBulkSelecting.value = false
                                selectedEpisodeIds.value = emptySet()
                            },
                            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp)
                        ) {
                            Text("Cancel", color = TextSecondary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        }
                    } else {
                        // Entering bulk mode only raises the flag and leaves the selection set as
                        // it is. Through the Cancel path that set is already empty.
                        OutlinedButton(
                            onClick = {
                                isBulkSelecting.value = true
                            },
                            shape = RoundedCornerShape(8.dp),
                            border = BorderStroke(1.dp, NetflixRed.copy(alpha = 0.5f)),
                            colors = ButtonDefaults.outlinedButtonColors(contentColor = NetflixRed),
                            contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp)
                        ) {
                            Text("Bulk Unlock", fontSize = 11.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }

            // isSelected is computed once per row for each composition, and the row's click lambda
            // captures that value.
            for (episode in episodes.value) {
                val isSelected = selectedEpisodeIds.value.contains(episode.id)
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 6.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(if (isSelected) NetflixRed.copy(alpha = 0.15f) else FlickaSurface)
                        .border(1.dp, if (isSelected) NetflixRed else FlickaCardBorder, RoundedCornerShape(10.dp))
                        .clickable {
                            // Builds a new Set with the id added or removed and assigns it, so the
                            // state holder sees a changed value and the row's highlight and
                            // checkbox recompose. The captured isSelected decides the direction of
                            // the toggle.
                            if (isBulkSelecting.value) {
                                selectedEpisodeIds.value = if (isSelected) {
                                    selectedEpisodeIds.value - episode.id
                                } else {
                                    selectedEpisodeIds.value + episode.id
                                }
                            } else {
                                // Records which episode the detail sheet should show, then raises
                                // the flag that the sheet's owner observes. Both writes happen in
                                // the same handler.
                                selectedEpisode.value = episode
                                showEpisodeDetailSheet.value = true
                            }
                        }
                        .padding(10.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The checkbox appears only while selecting. It edits the same set as the row
                    // click, but it uses the checked value it receives rather than the captured
                    // isSelected.
                    if (isBulkSelecting.value) {
                        Checkbox(
                            checked = isSelected,
                            onCheckedChange = { checked ->
                                selectedEpisodeIds.value = if (checked) {
                                    selectedEpisodeIds.value + episode.id
                                } else {
                                    selectedEpisodeIds.value - episode.id
                                }
                            },
                            modifier = Modifier.padding(end = 4.dp),
                            colors = CheckboxDefaults.colors(
                                checkedColor = NetflixRed,
                                uncheckedColor = TextSecondary,
                                checkmarkColor = Color.White
                            )
                        )
                    }
                    // Fixed 110×68 thumbnail whose children stack in order: image, gradient, play
                    // badge, then the lock badge. Each later child draws over the earlier ones.
                    Box(
                        modifier = Modifier
                            .width(110.dp)
                            .height(68.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .background(FlickaCard)
                    ) {
                        // Falls back to the parent movie's posterPath when the episode has no
                        // stillPath, so rows without their own still repeat the title poster.
                        AsyncImage(
                            model = formatPosterUrl(episode.stillPath ?: movie.value?.posterPath),
                            contentDescription = episode.title,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop
                        )
                        // A transparent-to-dark vertical gradient shades the lower part of the
                        // image.
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .background(Brush.verticalGradient(listOf(Color.Transparent, FlickaDark.copy(alpha = 0.6f))))
                        )
                        // The centred play badge is decorative; its icon has a null
                        // contentDescription, so screen readers skip it.
                        Box(
                            modifier = Modifier
                                .size(28.dp)
                                .clip(CircleShape)
                                .background(FlickaDark.copy(alpha = 0.75f))
                                .border(1.dp, TextPrimary.copy(alpha = 0.5f), CircleShape)
                                .align(Alignment.Center)
                        ) {
                            Icon(
                                imageVector = Icons.Default.PlayArrow,
                                contentDescription = null,
                                modifier = Modifier.align(Alignment.Center).size(16.dp),
                                tint = TextPrimary
                            )
                        }
                        // An episode counts as unlocked if any of four checks passes: its own
                        // flag, the whole title being purchased, its id in purchasedEpisodeIds, or
                        // its non-null videoId in that set. For example, an episode with id "e1",
                        // videoId "v9" and purchased set {"v9"} shows no lock.
                        val isUnlocked = episode.isUnlocked ||
                            isPurchased.value ||
                            purchasedEpisodeIds.value.contains(episode.id) ||
                            (episode.videoId != null && purchasedEpisodeIds.value.contains(episode.videoId))
                        // The lock is only a badge. Clicks and the download button on the row are
                        // not disabled here for locked episodes.
                        if (!isUnlocked) {
                            Box(
                                modifier = Modifier
                                    .align(Alignment.TopEnd)
                                    .padding(4.dp)
                                    .size(20.dp)
                                    .clip(CircleShape)
                                    .background(NetflixRed.copy(alpha = 0.9f)),
                                contentAlignment = Alignment.Center
                            ) {
                                Icon(
                                    imageVector = Icons.Default.Lock,
                                    contentDescription = "Locked",
                                    modifier = Modifier.size(12.dp),
                                    tint = Color.Black
                                )
                            }
                        }
                    }
                    // Gap between the thumbnail and the text column.
                    Spacer(Modifier.width(12.dp))
                    // weight(1f) makes the text column take the remaining width, which keeps the
                    // download button pinned to the row's end.
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // The title is clamped to one line with an ellipsis, so long titles don't
                        // change the row height.
                        Text(
                            text = episode.title,
                            color = TextPrimary,
                            style = MaterialTheme.typography.titleMedium,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        Spacer(Modifier.height(2.dp))
                        // Copied into a local so the null-or-blank check and the string template
                        // read the same value. Duration "42m" with priceKes 10 gives "42m · KES
                        // 10"; a null or blank duration gives "KES 10". This is the episode's own
                        // priceKes, while the bulk totals use 10 each.
                        val duration = episode.duration
                        val infoText = if (!duration.isNullOrBlank()) {
                            "$duration \u00b7 KES ${episode.priceKes}"
                        } else {
                            "KES ${episode.priceKes}"
                        }
                        Text(text = infoText, color = NetflixRed, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodySmall)
                        Spacer(Modifier.height(2.dp))
                        // The overview is limited to two lines, ending with an ellipsis when it is
                        // longer.
                        Text(
                            text = episode.overview,
                            color = TextSecondary,
                            style = MaterialTheme.typography.bodySmall,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                    // The download button is hidden while selecting, so row taps and the checkbox
                    // are the only actions in bulk mode.
                    if (!isBulkSelecting.value) {
                        // Passes every shared state holder the download flow may read or write,
                        // together with this row's episode. Any permission request, purchase
                        // prompt, plan-block dialog, snackbar or navigation is decided inside
                        // downloadSingleEpisode.
                        IconButton(
                            onClick = {
                                downloadSingleEpisode(
                                    context,
                                    scope,
                                    movie,
                                    pendingEpisodeId,
                                    customPurchaseMovie,
                                    accessRepo,
                                    activeContentId,
                                    permissionLauncher,
                                    permissionsToRequest,
                                    pendingDownloadMovie,
                                    snackbarHostState,
                                    onNavigateToDownloads,
                                    planBlockDownloadMessage,
                                    showPlanDownloadBlockDialog,
                                    showPurchaseSheet,
                                    episode
                                )
                            }
                        ) {
                            // The episode title is included in contentDescription so each row's
                            // button can be told apart by accessibility services.
                            Icon(
                                imageVector = Icons.Default.Download,
                                contentDescription = "Download ${episode.title}",
                                tint = TextSecondary
                            )
                        }
                    }
                }
            }

            // Bulk unlock summary for the selected episodes
            if (isBulkSelecting.value && selectedEpisodeIds.value.isNotEmpty()) {
                // Same rule as the header: the selection count times 10, whatever each episode's
                // priceKes is. Three selected gives "KES 30".
                val totalPrice = selectedEpisodeIds.value.size * 10
                // A red border sets the summary apart from the episode rows above it.
                Surface(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
                    shape = RoundedCornerShape(14.dp),
                    color = FlickaSurface,
                    border = BorderStroke(1.5.dp, NetflixRed)
                ) {
                    // The count and total sit on the left, and the unlock button sits on the
                    // right.
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(14.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The count is repeated here so it stays visible near the button after
                        // scrolling past the header.
                        Column {
                            // Reads the same set as the header, so both update together on each
                            // toggle.
                            Text(
                                text = "${selectedEpisodeIds.value.size} selected",
                                color = TextPrimary,
                                fontWeight = FontWeight.Bold,
                                style = MaterialTheme.typography.bodyMedium
                            )
                            // Shown in gold to match the bulk total in the header.
                            Text(
                                text = "KES $totalPrice",
                                color = FlickaGold,
                                fontWeight = FontWeight.Bold,
                                style = MaterialTheme.typography.titleMedium
                            )
                        }
                        // Only raises showPurchaseSheet. The chosen ids stay in
                        // selectedEpisodeIds, where anything that observes the shared state can
                        // read them.
                        Button(
                            onClick = { showPurchaseSheet.value = true },
                            colors = ButtonDefaults.buttonColors(containerColor = NetflixRed)
                        ) {
                            // The label is fixed and does not change with the number of selected
                            // items.
                            Text("Unlock Selected", fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
            // Space between the list or summary and the request button.
            Spacer(Modifier.height(16.dp))

            // Request another season or episode button
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 0.dp, vertical = 8.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .clickable {
                        // Prefills the dialog text from the movie title, or from "Series" when no
                        // movie is loaded. A title "Night Shift" yields "Night Shift - Request
                        // Episodes". The input is set before the dialog flag, so the dialog opens
                        // with this text.
                        val seriesName = movie.value?.title ?: "Series"
                        requestSeasonInput.value = "$seriesName - Request Episodes"
                        showRequestSeasonDialog.value = true
                    },
                shape = RoundedCornerShape(10.dp),
                color = FlickaSurface,
                border = BorderStroke(1.dp, FlickaCardBorder)
            ) {
                // The row fills the surface and centres its single label.
                Row(
                    modifier = Modifier.fillMaxWidth().padding(14.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The button is shown in both modes and is not tied to any particular episode
                    // or to the selection.
                    Text(
                        text = "Request Another Season or Episode",
                        color = TextPrimary,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }
        }
    }
}
