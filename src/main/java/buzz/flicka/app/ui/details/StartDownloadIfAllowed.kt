/*
 * Starts a download for the current movie only when the repository's canDownload allows it, and
 * otherwise shows the plan-block dialog with the repository's reason. Unlike
 * resolveDownloadAccess, there is no subscription or access-check fallback, and the purchase flags
 * are left untouched.
 */
package buzz.flicka.app.ui.details

import android.content.Context

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import buzz.flicka.app.core.access.AccessControlRepository
import buzz.flicka.app.data.model.MovieItem

import kotlinx.coroutines.CoroutineScope

internal suspend fun startDownloadIfAllowed(
    repository: AccessControlRepository,
    movieState: MutableState<MovieItem?>,
    activeContentIdState: MutableState<String>,
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    permissionsToRequest: Array<String>,
    context: Context,
    scope: CoroutineScope,
    pendingDownloadMovieState: MutableState<MovieItem?>,
    snackbarHostState: SnackbarHostState,
    onNavigateToDownloads: () -> Unit,
    planBlockDownloadMessageState: MutableState<String>,
    showPlanDownloadBlockDialogState: MutableState<Boolean>,
) {
    // Returns silently when no movie is loaded.
    val movie = movieState.value ?: return
    val (allowed, reason) = repository.canDownload(activeContentIdState.value)
    if (allowed) {
        startRealDownload(permissionLauncher, permissionsToRequest, context, scope, pendingDownloadMovieState, snackbarHostState, onNavigateToDownloads, movie)
    } else {
        planBlockDownloadMessageState.value = reason
        showPlanDownloadBlockDialogState.value = true
    }
}
