package buzz.flicka.app.ui.details

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult

import buzz.flicka.app.data.model.MovieItem

private suspend fun showDownloadStartedSnackbar(
    snackbarHostState: SnackbarHostState,
    movie: MovieItem,
    onNavigateToDownloads: () -> Unit
) {
    // Suspends until the snackbar is dismissed or its action is tapped.
    val snackbarResult = snackbarHostState.showSnackbar(
        message = "⬇ Download started: \"${movie.title}\"",
        actionLabel = "View Downloads",
        duration = SnackbarDuration.Long
    )
    // Only a tap on "View Downloads" navigates. A timeout or a swipe does nothing.
    if (snackbarResult == SnackbarResult.ActionPerformed) {
        onNavigateToDownloads()
    }
}
