/*
 * Renders the footer for bulk episode selection: the number of marked episodes, their total price,
 * and buttons to download or buy them together. All state is hoisted. The composable reads
 * selectedEpisodeIds, movie and activeContentId to draw the labels and build a bundle. Purchase
 * only writes customPurchaseMovie and showPurchaseSheet, and leaves showing the sheet to whoever
 * observes them. Download passes every state holder, the permission launcher and the navigation
 * callback to DownloadSelectedEpisodes and runs the result in a coroutine on the given scope.
 */
package buzz.flicka.app.ui.details

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import buzz.flicka.app.core.access.AccessControlRepository
import buzz.flicka.app.data.model.AccessType
import buzz.flicka.app.data.model.EpisodeItem
import buzz.flicka.app.data.model.MovieItem
import buzz.flicka.app.ui.theme.FlickaGold
import buzz.flicka.app.ui.theme.NetflixRed
import buzz.flicka.app.ui.theme.TextPrimary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Summary of the marked episodes with their total price, followed by
 * download and purchase actions for the whole selection.
 */
@Composable
internal fun BulkSelectionSummary(
    bulkTotalKes: Int,
    selectedEpisodeIds: MutableState<Set<String>>,
    scope: CoroutineScope,
    accessRepo: AccessControlRepository,
    activeContentId: MutableState<String>,
    context: Context,
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    permissionsToRequest: Array<String>,
    onNavigateToDownloads: () -> Unit,
    planBlockDownloadMessage: MutableState<String>,
    showPlanDownloadBlockDialog: MutableState<Boolean>,
    episodes: MutableState<List<EpisodeItem>>,
    movie: MutableState<MovieItem?>,
    pendingEpisodeId: MutableState<String?>,
    customPurchaseMovie: MutableState<MovieItem?>,
    pendingDownloadMovie: MutableState<MovieItem?>,
    snackbarHostState: SnackbarHostState,
    showPurchaseSheet: MutableState<Boolean>,
    isBulkSelecting: MutableState<Boolean>
) {
    // The 16dp padding wraps three parts in vertical order: the summary row, a 14dp spacer and the
    // action row.
    Column(modifier = Modifier.padding(16.dp)) {
        // SpaceBetween puts the two-line count and total block at the start edge and the large
        // total at the end edge. CenterVertically lines up the single headline against that
        // two-line block.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Column {
                // The count is the size of a Set, so an id can never be counted twice, and an
                // empty selection shows 0. Reading selectedEpisodeIds.value here makes the
                // composable recompose whenever the selection is replaced.
                Text(
                    text = "${selectedEpisodeIds.value.size} Episodes Marked",
                    color = TextPrimary,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium
                )
                // The caller supplies bulkTotalKes, and it is shown unchanged; the per-episode
                // price is fixed text. For example, with 3 marked episodes and 30 passed in, this
                // reads "Total: KES 30 (KES 10 each)".
                Text(
                    text = "Total: KES $bulkTotalKes (KES 10 each)",
                    color = FlickaGold,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // Repeats the same total in heavier, larger type at the row's end.
            Text(
                text = "KES $bulkTotalKes",
                color = NetflixRed,
                fontWeight = FontWeight.Black,
                style = MaterialTheme.typography.headlineSmall
            )
        }

        Spacer(modifier = Modifier.height(14.dp))

        // Each button has weight 1f, so the two split the width evenly after the 10dp gap.
        // Purchase builds a MovieItem priced at bulkTotalKes. Its id joins activeContentId,
        // "_bulk_" and the marked count, so content "s1" with 4 episodes gives "s1_bulk_4". The
        // title, poster and djName come from movie, with fallbacks used when movie is null.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Download
            Button(
                onClick = {
                    scope.launch {
                        // DownloadSelectedEpisodes gets every shared state holder plus scope, and
                        // the trailing () calls what it returns straight away, inside the
                        // coroutine launched on scope. The click handler itself returns as soon as
                        // that coroutine is started.
                        DownloadSelectedEpisodes(
                            accessRepo,
                            context,
                            activeContentId,
                            planBlockDownloadMessage,
                            showPlanDownloadBlockDialog,
                            episodes,
                            selectedEpisodeIds,
                            scope,
                            movie,
                            pendingEpisodeId,
                            customPurchaseMovie,
                            permissionLauncher,
                            permissionsToRequest,
                            pendingDownloadMovie,
                            snackbarHostState,
                            onNavigateToDownloads,
                            showPurchaseSheet,
                            isBulkSelecting
                        )()
                    }
                },
                modifier = Modifier
                    .weight(1f)
                    .height(44.dp),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFF2E7D32)
                )
            ) {
                // The count in the label matches the heading above. maxLines 2 with a 14sp line
                // height lets the label wrap inside the 44dp-high button rather than being cut to
                // one line.
                Text(
                    text = "\uD83D\uDCBE Download (${selectedEpisodeIds.value.size})",
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    maxLines = 2,
                    lineHeight = 14.sp
                )
            }

            // Purchase: opens the purchase sheet for one bundled item covering all marked episodes
            Button(
                onClick = {
                    val bundle = MovieItem(
                        id = "${activeContentId.value}_bulk_${selectedEpisodeIds.value.size}",
                        title = "${movie.value?.title ?: "Series"} - ${selectedEpisodeIds.value.size} Episodes",
                        posterPath = movie.value?.posterPath,
                        accessType = AccessType.DJ_SERIES,
                        priceKes = bulkTotalKes,
                        djName = movie.value?.djName ?: "DJ Afro"
                    )
                    customPurchaseMovie.value = bundle
                    showPurchaseSheet.value = true
                },
                modifier = Modifier
                    .weight(1f)
                    .height(44.dp),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = NetflixRed
                )
            ) {
                // Stacks the action name above the price, both centred in the button.
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        text = "Purchase Selected",
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                        lineHeight = 14.sp
                    )
                    // White at 0.9 alpha makes the price slightly less prominent than the label
                    // above it on the red container.
                    Text(
                        text = "KES $bulkTotalKes",
                        fontSize = 10.sp,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center,
                        color = Color.White.copy(alpha = 0.9f)
                    )
                }
            }
        }
    }
}
