/*
 * Starts an offline download for a MovieItem and confirms it with a snackbar. Missing runtime
 * permissions are requested first, with the movie held in shared state until the permission result
 * calls back.
 */
package buzz.flicka.app.ui.details

import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat

import buzz.flicka.app.data.download.DownloadRepository
import buzz.flicka.app.data.model.MovieItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private suspend fun showDownloadStartedSnackbar(
    snackbarHostState: SnackbarHostState,
    movie: MovieItem,
    onNavigateToDownloads: () -> Unit
) {
    // Suspends until the snackbar is dismissed or its action is tapped. Only the action navigates
    // to downloads.
    val snackbarResult = snackbarHostState.showSnackbar(
        message = "⬇ Download started: \"${movie.title}\"",
        actionLabel = "View Downloads",
        duration = SnackbarDuration.Long
    )
    if (snackbarResult == SnackbarResult.ActionPerformed) {
        onNavigateToDownloads()
    }
}

/**
 * Queues the movie in DownloadRepository and confirms with the snackbar above. While a permission
 * is missing, the movie waits in pendingDownloadMovie and the launcher asks once; its result comes
 * back here with the movie still pending, and the download starts whatever the answer.
 */
internal fun startRealDownload(
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    permissionsToRequest: Array<String>,
    context: Context,
    scope: CoroutineScope,
    pendingDownloadMovie: MutableState<MovieItem?>,
    snackbarHostState: SnackbarHostState,
    onNavigateToDownloads: () -> Unit,
    movie: MovieItem
) {
    // True when any listed permission is not granted. An empty array counts as nothing missing.
    val missing = permissionsToRequest.any {
        ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
    }
    // The null check means only the first call asks. A callback made while the movie is still
    // pending skips the request and downloads.
    if (missing && pendingDownloadMovie.value == null) {
        pendingDownloadMovie.value = movie
        permissionLauncher.launch(permissionsToRequest)
        return
    }
    // Cleared so that a later download with permissions still missing will ask again.
    pendingDownloadMovie.value = null
    DownloadRepository.addDownload(
        movieId = movie.id,
        title = movie.title,
        djName = movie.djName ?: "DJ Afro",
        posterUrl = movie.posterPath,
        quality = movie.quality,
        isSeries = movie.isSeries,
        streamUrl = movie.downloadUrl ?: movie.streamUrl ?: "",
        context = context
    )
    // Launched separately, so this function returns without waiting for the snackbar.
    scope.launch { showDownloadStartedSnackbar(snackbarHostState, movie, onNavigateToDownloads) }
}
