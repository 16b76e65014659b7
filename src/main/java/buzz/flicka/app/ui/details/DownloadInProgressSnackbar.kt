/*
 * Shows a short snackbar saying a download is in progress and calls onNavigateToDownloads only if
 * the user taps its View Downloads action.
 */
package buzz.flicka.app.ui.details

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult

suspend fun showDownloadInProgressSnackbar(
    snackbarHostState: SnackbarHostState,
    onNavigateToDownloads: () -> Unit
) {
    val result = snackbarHostState.showSnackbar(
        message = "⬇ Download in progress…",
        actionLabel = "View Downloads",
        duration = SnackbarDuration.Short
    )
    // A timeout or swipe returns Dismissed, so no navigation happens.
    if (result == SnackbarResult.ActionPerformed) {
        onNavigateToDownloads()
    }
}
