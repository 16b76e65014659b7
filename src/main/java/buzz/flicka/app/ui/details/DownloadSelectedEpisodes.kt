/*
 * Starts downloads for every episode picked in bulk selection on the details screen. One plan
 * check runs first. If it fails, the blocking message and the dialog flag are set and nothing else
 * changes. Otherwise each selected episode that is neither downloaded nor downloading goes to
 * downloadSingleEpisode with the screen's shared states. A toast then reports the count, bulk mode
 * is ended and the selection is cleared.
 */
package buzz.flicka.app.ui.details

import android.content.Context
import android.widget.Toast

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import buzz.flicka.app.core.access.AccessControlRepository
import buzz.flicka.app.data.download.DownloadRepository
import buzz.flicka.app.data.model.EpisodeItem
import buzz.flicka.app.data.model.MovieItem

import kotlinx.coroutines.CoroutineScope

internal class DownloadSelectedEpisodes(
    private val accessRepo: AccessControlRepository,
    private val context: Context,
    private val activeContentIdState: MutableState<String>,
    private val planBlockDownloadMessageState: MutableState<String>,
    private val showPlanDownloadBlockDialogState: MutableState<Boolean>,
    private val episodesState: MutableState<List<EpisodeItem>>,
    private val selectedEpisodeIdsState: MutableState<Set<String>>,
    private val scope: CoroutineScope,
    private val movieState: MutableState<MovieItem?>,
    private val pendingEpisodeIdState: MutableState<String?>,
    private val customPurchaseMovieState: MutableState<MovieItem?>,
    private val permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val permissionsToRequest: Array<String>,
    private val pendingDownloadMovieState: MutableState<MovieItem?>,
    private val snackbarHostState: SnackbarHostState,
    private val onNavigateToDownloads: () -> Unit,
    private val showPurchaseSheetState: MutableState<Boolean>,
    private val isBulkSelectingState: MutableState<Boolean>,
) {
    /**
     * The plan check uses the content id in activeContentIdState once for the whole batch, not
     * once per episode.
     */
    suspend operator fun invoke() {
        // Access Control Check
        val (canDown, downMessage) = accessRepo.canDownload(activeContentIdState.value)
        if (!canDown) {
            planBlockDownloadMessageState.value = downMessage
            showPlanDownloadBlockDialogState.value = true
            // On a block the selection and bulk mode are kept as they were, and no episode is
            // looked at.
            return
        }

        // Follows the order of the episode list, not of the selection, and ignores selected ids
        // that are missing from the list; for example, episodes [e1, e2, e3] with selection {e3,
        // e1} yields e1 then e3.
        val episodesToDownload = episodesState.value.filter { it.id in selectedEpisodeIdsState.value }
        var queued = 0
        for (ep in episodesToDownload) {
            // Episodes already downloaded or in progress are skipped and left out of the count, so
            // three selected with one already downloaded gives 2.
            if (!DownloadRepository.isDownloaded(ep.id) && !DownloadRepository.isDownloading(ep.id)) {
                downloadSingleEpisode(
                    context = context,
                    scope = scope,
                    movie = movieState,
                    pendingEpisodeId = pendingEpisodeIdState,
                    customPurchaseMovie = customPurchaseMovieState,
                    accessRepo = accessRepo,
                    activeContentIdState = activeContentIdState,
                    permissionLauncher = permissionLauncher,
                    permissionsToRequest = permissionsToRequest,
                    pendingDownloadMovie = pendingDownloadMovieState,
                    snackbarHostState = snackbarHostState,
                    onNavigateToDownloads = onNavigateToDownloads,
                    planBlockDownloadMessage = planBlockDownloadMessageState,
                    showPlanDownloadBlockDialog = showPlanDownloadBlockDialogState,
                    showPurchaseSheet = showPurchaseSheetState,
                    ep = ep,
                )
                queued++
            }
        }
        // With nothing selected, or every episode skipped, the toast reads "Queued 0 episodes for
        // download".
        Toast.makeText(context, "Queued $queued episodes for download", Toast.LENGTH_LONG).show()
        // Reached only after the loop, so bulk mode ends and the selection empties even when
        // nothing was queued.
        isBulkSelectingState.value = false
        selectedEpisodeIdsState.value = emptySet()
    }
}
