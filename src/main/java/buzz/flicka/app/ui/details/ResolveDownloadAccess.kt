/*
 * Decides what tapping download does for the current movie. It first asks the repository whether
 * this content may be downloaded and starts the real download if so. If not, an active
 * subscription means the plan's refusal is shown in a dialog. Otherwise a general access check
 * chooses between downloading, sending the user to sign in, or opening the purchase sheet. It
 * reports results only by writing the supplied MutableStates, which the details UI reads back.
 */
package buzz.flicka.app.ui.details

import android.content.Context
import android.widget.Toast

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import buzz.flicka.app.core.access.AccessControlRepository
import buzz.flicka.app.data.model.AccessResult
import buzz.flicka.app.data.model.MovieItem

import kotlinx.coroutines.CoroutineScope

@Suppress("LongParameterList")
internal suspend fun resolveDownloadAccess(
    repository: AccessControlRepository,
    context: Context,
    onNavigateToAuth: () -> Unit,
    movieState: MutableState<MovieItem?>,
    activeContentIdState: MutableState<String>,
    isPurchasedState: MutableState<Boolean>,
    isDirectPurchaseState: MutableState<Boolean>,
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    permissionsToRequest: Array<String>,
    scope: CoroutineScope,
    pendingDownloadMovieState: MutableState<MovieItem?>,
    snackbarHostState: SnackbarHostState,
    onNavigateToDownloads: () -> Unit,
    planBlockDownloadMessageState: MutableState<String>,
    showPlanDownloadBlockDialogState: MutableState<Boolean>,
    showPurchaseSheetState: MutableState<Boolean>,
) {
    // With no movie loaded the tap does nothing; no state is changed.
    val movie = movieState.value ?: return
    // The second value is the refusal text that the plan dialog displays.
    val (allowed, reason) = repository.canDownload(activeContentIdState.value)

    if (allowed) {
        // Both flags are set before the download starts, so the button label drops the price.
        isPurchasedState.value = true
        isDirectPurchaseState.value = true
        startRealDownload(permissionLauncher, permissionsToRequest, context, scope, pendingDownloadMovieState, snackbarHostState, onNavigateToDownloads, movie)
        return
    }

    // An active subscription whose plan blocks the download gets the plan dialog, not a purchase prompt.
    val isSubActive = repository.checkSubscriptionActive()
    if (isSubActive) {
        planBlockDownloadMessageState.value = reason
        showPlanDownloadBlockDialogState.value = true
        return
    }

    // Reached only when canDownload refused and no subscription is active.
    val decision = repository.checkAccess(activeContentIdState.value, movie.accessType, movie.priceKes, movie.videoId)
    when (decision.result) {
        AccessResult.ALLOWED -> {
            // Only the purchased flag is set here, not the direct-purchase one.
            // DownloadButtonContent therefore still shows the price in its idle label.
            isPurchasedState.value = true
            startRealDownload(permissionLauncher, permissionsToRequest, context, scope, pendingDownloadMovieState, snackbarHostState, onNavigateToDownloads, movie)
        }
        AccessResult.LOGIN_REQUIRED -> {
            Toast.makeText(context, "Sign in first to download movies.", Toast.LENGTH_SHORT).show()
            onNavigateToAuth()
        }
        // Both refusal kinds open the same purchase sheet; nothing is downloaded.
        AccessResult.PURCHASE_REQUIRED, AccessResult.SUBSCRIPTION_REQUIRED -> showPurchaseSheetState.value = true
    }
}
