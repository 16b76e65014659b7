package buzz.flicka.app.ui.details

import android.content.Context

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import buzz.flicka.app.core.access.AccessControlRepository
import buzz.flicka.app.data.model.EpisodeItem
import buzz.flicka.app.data.model.MovieItem

import kotlinx.coroutines.CoroutineScope

/**
 * Downloading needs ownership of the episode or of the whole series. An active subscription alone
 * never allows it.
 */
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
    // Uses the series id, so buying the whole series also unlocks each episode's download.
    val serPair = accessRepo.canDownload(activeContentId.value)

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
        // Consulted only when neither is owned. Subscribers are told plans cover streaming only;
        // everyone else goes straight to the purchase sheet.
        val hasSub = accessRepo.checkSubscriptionActive()
        if (hasSub) {
            planBlockDownloadMessage.value = "Streaming plan active. Downloads are not included in subscription plans. Buy this episode for KES ${ep.priceKes} to download offline."
            showPlanDownloadBlockDialog.value = true
        } else {
            showPurchaseSheet.value = true
        }
    }
}
