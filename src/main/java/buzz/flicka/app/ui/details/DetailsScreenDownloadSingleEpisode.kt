/*
 * Handles a download tap for one episode. The click form builds a MovieItem for the episode from
 * its own fields and the parent movie's. It points the purchase sheet and pending episode id at
 * that item, then launches the suspend check. The check asks canDownload for both the episode and
 * the whole content; ownership of either starts the download through startRealDownload. Otherwise,
 * an active subscription gets a dialog explaining that plans exclude downloads, and anyone else
 * gets the purchase sheet for this episode.
 */
package buzz.flicka.app.ui.details

import android.content.Context

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import buzz.flicka.app.core.access.AccessControlRepository
import buzz.flicka.app.data.model.EpisodeItem
import buzz.flicka.app.data.model.MovieItem

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private suspend fun downloadSingleEpisode(
    accessRepo: AccessControlRepository,
    ep: EpisodeItem,
    epMovie: MovieItem,
    activeContentId: MutableState<String>,
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    permissionsToRequest: Array<String>,
    context: Context,
    scope: CoroutineScope,
    pendingDownloadMovie: MutableState<MovieItem?>,
    snackbarHostState: SnackbarHostState,
    onNavigateToDownloads: () -> Unit,
    planBlockDownloadMessage: MutableState<String>,
    showPlanDownloadBlockDialog: MutableState<Boolean>,
    showPurchaseSheet: MutableState<Boolean>
) {
    // Download is allowed if either the episode or the whole series is owned
    val epPair = accessRepo.canDownload(ep.id, ep.videoId)
    // The content-level check passes only the content id, no video id.
    val serPair = accessRepo.canDownload(activeContentId.value)

    // Only the first element of each pair is used as the yes-or-no answer.
    if (epPair.first || serPair.first) {
        startRealDownload(
            permissionLauncher = permissionLauncher,
            permissionsToRequest = permissionsToRequest,
            context = context,
            scope = scope,
            pendingDownloadMovie = pendingDownloadMovie,
            snackbarHostState = snackbarHostState,
            onNavigateToDownloads = onNavigateToDownloads,
            movie = epMovie
        )
    } else {
        val hasSub = accessRepo.checkSubscriptionActive()
        if (hasSub) {
            // The episode's price is put into the message. An episode priced 20 reads "KES 20".
            planBlockDownloadMessage.value = "Streaming plan active. Downloads are not included in subscription plans. Buy this episode for KES ${ep.priceKes} to download offline."
            showPlanDownloadBlockDialog.value = true
        } else {
            // The caller has already set customPurchaseMovie to the episode item, so the sheet
            // offers this episode rather than the whole series.
            showPurchaseSheet.value = true
        }
    }
}

/**
 * Click form of the download above: builds the episode's own item, points the purchase sheet at it,
 * then runs the download check in scope. Nothing happens before the movie has loaded.
 */
internal fun downloadSingleEpisode(
    context: Context,
    scope: CoroutineScope,
    movie: MutableState<MovieItem?>,
    pendingEpisodeId: MutableState<String?>,
    customPurchaseMovie: MutableState<MovieItem?>,
    accessRepo: AccessControlRepository,
    activeContentIdState: MutableState<String>,
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    permissionsToRequest: Array<String>,
    pendingDownloadMovie: MutableState<MovieItem?>,
    snackbarHostState: SnackbarHostState,
    onNavigateToDownloads: () -> Unit,
    planBlockDownloadMessage: MutableState<String>,
    showPlanDownloadBlockDialog: MutableState<Boolean>,
    showPurchaseSheet: MutableState<Boolean>,
    ep: EpisodeItem
) {
    val parent = movie.value ?: return
    // The poster falls back to the parent's, but the stream and download URLs come only from the
    // episode. Access type and isSeries are copied from the parent, so the download entry inherits
    // them.
    val epMovie = MovieItem(
        id = ep.id,
        title = "${parent.title} - ${ep.title}",
        overview = ep.overview,
        posterPath = ep.stillPath ?: parent.posterPath,
        accessType = parent.accessType,
        priceKes = ep.priceKes,
        djName = parent.djName,
        videoId = ep.videoId,
        streamUrl = ep.streamUrl,
        downloadUrl = ep.downloadUrl,
        isSeries = parent.isSeries
    )
    // Set before launching, so a purchase sheet opened inside the coroutine already shows this
    // episode.
    customPurchaseMovie.value = epMovie
    pendingEpisodeId.value = ep.id
    scope.launch {
        downloadSingleEpisode(
            accessRepo, ep, epMovie, activeContentIdState, permissionLauncher, permissionsToRequest, context, scope,
            pendingDownloadMovie, snackbarHostState, onNavigateToDownloads, planBlockDownloadMessage,
            showPlanDownloadBlockDialog, showPurchaseSheet
        )
    }
}
