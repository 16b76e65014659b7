/*
 * Builds the details screen for one title. Every piece of state is a remembered MutableState
 * holder, and the holders are passed by reference to helper classes that draw the body, bottom
 * bar, dialogs and checkout. Those helpers write flags such as showPurchaseSheet,
 * pendingAccessDecision or pendingDownloadMovie, and the conditional blocks below react on the
 * next recomposition. Loading is driven by a LaunchedEffect keyed on the active id and series
 * flag. Downloads pass through a permission launcher whose callback resumes whatever download is
 * pending.
 */
package buzz.flicka.app.ui.details

import android.Manifest
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import buzz.flicka.app.core.access.AccessControlRepository
import buzz.flicka.app.data.catalogue.CatalogueRepository
import buzz.flicka.app.data.model.AccessDecision
import buzz.flicka.app.data.model.AccessResult
import buzz.flicka.app.data.model.AccessType
import buzz.flicka.app.data.model.EpisodeItem
import buzz.flicka.app.data.model.MovieItem
import buzz.flicka.app.ui.purchase.PaystackCheckoutDialog
import buzz.flicka.app.ui.theme.flickaDark
import buzz.flicka.app.ui.theme.flickaSurface
import buzz.flicka.app.ui.theme.netflixRed
import buzz.flicka.app.ui.theme.textPrimary
import buzz.flicka.app.ui.theme.textSecondary
import com.google.firebase.auth.FirebaseAuth

/**
 * Details of a movie or series. The screen owns every state holder; loadDetailsScreen fills them
 * for the active id (a similar title replaces it in place), DetailsScreenContent draws the body, and
 * the dialogs and sheets below open from the flags its pieces raise.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DetailsScreen(
    contentId: String,
    isSeries: Boolean,
    onBack: () -> Unit,
    onPlay: (String, String, String?) -> Unit,
    onSignIn: () -> Unit,
    onSubscribe: () -> Unit,
    onViewDownloads: () -> Unit,
    onSignUp: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    val snackbarHostState = remember { SnackbarHostState() }
    // Both repositories are remembered, so every recomposition reuses the same instance instead of
    // constructing a new one.
    val catalogueRepo = remember { CatalogueRepository() }
    val accessRepo = remember { AccessControlRepository() }

    // remember has no key here, so a later change to the contentId argument does not reset this
    // value. Only writes to this state, such as picking a similar title, change which title is
    // loaded.
    val activeContentId = remember { mutableStateOf(contentId) }
    val activeIsSeries = remember { mutableStateOf(isSeries) }
    val movie = remember { mutableStateOf<MovieItem?>(null) }
    val episodes = remember { mutableStateOf<List<EpisodeItem>>(emptyList()) }
    val companionSeasons = remember { mutableStateOf<List<MovieItem>>(emptyList()) }
    val similarMovies = remember { mutableStateOf<List<MovieItem>>(emptyList()) }
    val isPurchased = remember { mutableStateOf(false) }
    val isDirectPurchase = remember { mutableStateOf(false) }
    // Filled by loadDetailsScreen and passed to checkThenPlay and the purchase callback, which use
    // it to tell bought episodes from unbought ones.
    val purchasedEpisodeIds = remember { mutableStateOf<Set<String>>(emptySet()) }
    val isSaved = remember { mutableStateOf(false) }
    val isRated = remember { mutableStateOf(false) }
    val isAccessLoading = remember { mutableStateOf(true) }
    val isEligibleForTrial = remember { mutableStateOf(false) }
    val showTrialConfirmDialog = remember { mutableStateOf(false) }
    val isClaimingTrial = remember { mutableStateOf(false) }
    val selectedEpisode = remember { mutableStateOf<EpisodeItem?>(null) }
    val showEpisodeDetailSheet = remember { mutableStateOf(false) }
    val isCheckingAccess = remember { mutableStateOf(false) }
    // pendingEpisodeId and customPurchaseMovie are set by the play and download helpers. The
    // purchase sheet reads customPurchaseMovie ahead of the title itself.
    val pendingEpisodeId = remember { mutableStateOf<String?>(null) }
    val customPurchaseMovie = remember { mutableStateOf<MovieItem?>(null) }
    val showPurchaseSheet = remember { mutableStateOf(false) }
    // Watched by the LaunchedEffect below. Only a SUBSCRIPTION_REQUIRED result there causes
    // navigation.
    val pendingAccessDecision = remember { mutableStateOf<AccessDecision?>(null) }
    // The download waiting on the permission prompt. The launcher callback does nothing while this
    // is null.
    val pendingDownloadMovie = remember { mutableStateOf<MovieItem?>(null) }
    val planBlockDownloadMessage = remember { mutableStateOf("") }
    val showPlanDownloadBlockDialog = remember { mutableStateOf(false) }
    val showDeleteDownloadDialog = remember { mutableStateOf(false) }
    val selectedTab = remember { mutableIntStateOf(0) }
    val isBulkSelecting = remember { mutableStateOf(false) }
    // A Set, so selecting the same episode twice counts once. Its size both shows the bottom bar
    // and feeds its first argument.
    val selectedEpisodeIds = remember { mutableStateOf<Set<String>>(emptySet()) }
    val requestSeasonInput = remember { mutableStateOf("") }
    val userNote = remember { mutableStateOf("") }
    // While true, the request dialog ignores outside dismissal (see its onDismissRequest).
    val isSubmitting = remember { mutableStateOf(false) }
    val showRequestSeasonDialog = remember { mutableStateOf(false) }
    val showDownloadToast = remember { mutableStateOf(false) }
    val downloadMessage = remember { mutableStateOf("") }

    // Download notifications need the permission from Android 13 on.
    val permissionsToRequest = remember {
        // On older versions the array stays empty. remember computes it once per composition
        // entry.
        if (Build.VERSION.SDK_INT >= 33) arrayOf(Manifest.permission.POST_NOTIFICATIONS) else emptyArray()
    }
    // Declared lateinit so the callback lambda can refer to its own launcher. The callback runs
    // only after a launch, by which point the variable is already assigned.
    lateinit var permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>
    permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        // The permission result map is not inspected. The pending download continues whenever a
        // movie is pending, whether or not the permission was granted.
        pendingDownloadMovie.value?.let { pending ->
            startRealDownload(permissionLauncher, permissionsToRequest, context, scope, pendingDownloadMovie, snackbarHostState, onViewDownloads, pending)
        }
    }

    // Changing either key cancels the running load and starts a new one. This is how a similar
    // title replaces the current one in place.
    LaunchedEffect(activeContentId.value, activeIsSeries.value) {
        // Set before the call, so a reload of another title shows the loading state rather than
        // the previous title's access.
        isAccessLoading.value = true
        loadDetailsScreen(
            catalogueRepo, accessRepo, activeIsSeries, activeContentId, isPurchased, purchasedEpisodeIds, isSaved,
            movie, episodes, companionSeasons, isAccessLoading, similarMovies, isDirectPurchase, isEligibleForTrial
        )
    }

    // A title that needs a plan sends the user to the plans.
    LaunchedEffect(pendingAccessDecision.value) {
        // Decisions with any other result stay in the state untouched by this effect.
        if (pendingAccessDecision.value?.result == AccessResult.SUBSCRIPTION_REQUIRED) {
            // Cleared before navigating, so the effect's next run sees null and does not call
            // onSubscribe a second time. A later decision can then retrigger it because the key
            // changes again.
            pendingAccessDecision.value = null
            onSubscribe()
        }
    }

    Scaffold(
        containerColor = flickaDark,
        snackbarHost = { SnackbarHost(snackbarHostState) },
        bottomBar = {
            if (isBulkSelecting.value && selectedEpisodeIds.value.isNotEmpty()) {
                // Shown only in bulk mode with at least one episode selected. The first argument
                // is the selection count times 10, so three selected episodes pass 30.
                BulkSelectionSummary(
                    selectedEpisodeIds.value.size * 10, selectedEpisodeIds, scope, accessRepo, activeContentId,
                    context, permissionLauncher, permissionsToRequest, onViewDownloads, planBlockDownloadMessage,
                    showPlanDownloadBlockDialog, episodes, movie, pendingEpisodeId, customPurchaseMovie,
                    pendingDownloadMovie, snackbarHostState, showPurchaseSheet, isBulkSelecting
                )
            }
        }
    ) { padding ->
        DetailsScreenContent(
            listState, onBack, context, isSeries, isPurchased, activeIsSeries, onSignUp, onPlay, activeContentId,
            scope, accessRepo, onSignIn, onViewDownloads, permissionLauncher, permissionsToRequest, catalogueRepo,
            movie, episodes, isEligibleForTrial, showTrialConfirmDialog, selectedEpisode, purchasedEpisodeIds,
            showEpisodeDetailSheet, isCheckingAccess, pendingEpisodeId, customPurchaseMovie, showPurchaseSheet,
            pendingAccessDecision, isDirectPurchase, pendingDownloadMovie, snackbarHostState,
            planBlockDownloadMessage, showPlanDownloadBlockDialog, isSaved, isRated, selectedTab, isBulkSelecting,
            selectedEpisodeIds, requestSeasonInput, showRequestSeasonDialog, similarMovies, showDownloadToast,
            downloadMessage
        )(padding)
    }

    // The claim dialog cannot be dismissed by tapping outside while a claim is in progress, so
    // isClaimingTrial guards against closing mid-request.
    if (showTrialConfirmDialog.value) {
        AlertDialog(
            onDismissRequest = { if (!isClaimingTrial.value) showTrialConfirmDialog.value = false },
            title = { Text("Claim Free Movie", fontWeight = FontWeight.Bold) },
            text = { TrialConfirmText(activeIsSeries, episodes, movie)() },
            confirmButton = {
                TrialConfirmButton(
                    scope, activeIsSeries, activeContentId, context, isPurchased, onPlay, isClaimingTrial, episodes,
                    movie, showTrialConfirmDialog, isDirectPurchase, isEligibleForTrial
                )
            },
            dismissButton = { TrialDismissButton(showTrialConfirmDialog, isClaimingTrial) { Text("Cancel") } },
            containerColor = flickaSurface
        )
    }

    // Both buttons clear showDeleteDownloadDialog. Confirm also removes the download for the id
    // active at click time.
    if (showDeleteDownloadDialog.value) {
        AlertDialog(
            onDismissRequest = { showDeleteDownloadDialog.value = false },
            title = { Text("Remove Download", fontWeight = FontWeight.Bold) },
            text = { RemoveDownloadText(movie)() },
            confirmButton = { RemoveDownloadConfirmButton(activeContentId, context, showDeleteDownloadDialog)() },
            dismissButton = { RemoveDownloadDismissButton(showDeleteDownloadDialog)() },
            containerColor = flickaSurface
        )
    }

    // Opened by the download helpers with planBlockDownloadMessage set. Its confirm button can
    // hand off to the purchase sheet via customPurchaseMovie and showPurchaseSheet.
    if (showPlanDownloadBlockDialog.value) {
        AlertDialog(
            onDismissRequest = { showPlanDownloadBlockDialog.value = false },
            title = { Text("Buy to Download", fontWeight = FontWeight.Bold) },
            text = { BuyToDownloadText(planBlockDownloadMessage)() },
            confirmButton = {
                BuyToDownloadConfirmButton(customPurchaseMovie, activeIsSeries, movie, showPlanDownloadBlockDialog, showPurchaseSheet)()
            },
            dismissButton = { BuyToDownloadDismissButton(showPlanDownloadBlockDialog)() },
            containerColor = flickaSurface
        )
    }

    if (showRequestSeasonDialog.value) {
        AlertDialog(
            onDismissRequest = { if (!isSubmitting.value) showRequestSeasonDialog.value = false },
            title = { Text("Request Another Season or Episode", fontWeight = FontWeight.Bold) },
            text = {
                Column {
                    // The title field is single-line; the optional message below may wrap over
                    // several lines.
                    OutlinedTextField(
                        value = requestSeasonInput.value,
                        onValueChange = { requestSeasonInput.value = it },
                        label = { Text("Title") },
                        singleLine = true
                    )
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(
                        value = userNote.value,
                        onValueChange = { userNote.value = it },
                        label = { Text("Message (optional)") }
                    )
                }
            },
            confirmButton = {
                SubmitButtonSection(
                    scope, FirebaseAuth.getInstance().currentUser, context, isSubmitting, requestSeasonInput, userNote,
                    showRequestSeasonDialog
                )()
            },
            dismissButton = { CancelButtonSection(showRequestSeasonDialog, isSubmitting)() },
            containerColor = flickaSurface
        )
    }

    // Copied into a local val because a state read cannot be smart-cast. The local keeps the
    // non-null episode stable inside the sheet's lambdas.
    val sheetEpisode = selectedEpisode.value
    if (showEpisodeDetailSheet.value && sheetEpisode != null) {
        ModalBottomSheet(
            onDismissRequest = { showEpisodeDetailSheet.value = false },
            containerColor = flickaSurface
        ) {
            Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp)) {
                Text(sheetEpisode.title, color = textPrimary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                // priceKes is printed as it stands, with no formatting.
                Text("KES ${sheetEpisode.priceKes}", color = netflixRed, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(8.dp))
                Text(sheetEpisode.overview, color = textSecondary, style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.height(16.dp))
                Row {
                    Button(
                        onClick = {
                            showEpisodeDetailSheet.value = false
                            checkThenPlay(
                                onPlay, scope, movie, episodes, activeIsSeries, isPurchased, purchasedEpisodeIds,
                                activeContentId, accessRepo, onSignIn, isCheckingAccess, pendingEpisodeId,
                                customPurchaseMovie, showPurchaseSheet, pendingAccessDecision, sheetEpisode.id
                            )
                        },
                        modifier = Modifier.weight(1f),
                        colors = ButtonDefaults.buttonColors(containerColor = netflixRed)
                    ) {
                        Text("Play ${sheetEpisode.title}")
                    }
                    // Unlike Play, the download button leaves the sheet open while the download
                    // flow runs.
                    IconButton(onClick = {
                        downloadSingleEpisode(
                            context, scope, movie, pendingEpisodeId, customPurchaseMovie, accessRepo, activeContentId,
                            permissionLauncher, permissionsToRequest, pendingDownloadMovie, snackbarHostState,
                            onViewDownloads, planBlockDownloadMessage, showPlanDownloadBlockDialog, showPurchaseSheet,
                            sheetEpisode
                        )
                    }) {
                        DownloadEpisodeIcon(sheetEpisode)()
                    }
                }
                Spacer(Modifier.height(24.dp))
            }
        }
    }

    // The sheet sells the custom item when one was chosen (an episode, a pass or a selection),
    // else the title itself.
    val purchaseItem = customPurchaseMovie.value ?: movie.value
    if (showPurchaseSheet.value && purchaseItem != null) {
        // Built anew on each recomposition. activeIsSeries and activeContentId are captured as
        // their current values, while the other arguments stay live holders.
        val onPurchased = DetailsScreenAction(
            context, activeIsSeries.value, onPlay, activeContentId.value, showPurchaseSheet, customPurchaseMovie,
            pendingEpisodeId, isPurchased, isDirectPurchase, purchasedEpisodeIds, isBulkSelecting, selectedEpisodeIds,
            isEligibleForTrial, pendingAccessDecision
        )
        PaystackCheckoutDialog(
            amountKes = purchaseItem.priceKes,
            contentId = purchaseItem.id,
            contentType = if (activeIsSeries.value || purchaseItem.accessType == AccessType.DJ_SERIES) "dj_series" else "dj_movie",
            contentTitle = purchaseItem.title,
            onDismiss = { showPurchaseSheet.value = false },
            onSuccess = { onPurchased() }
        )
    }
}
