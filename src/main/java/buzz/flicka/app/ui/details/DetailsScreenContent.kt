/*
 * Lays out the details screen body from state holders that the caller creates and passes in. The
 * class keeps no state of its own. It hands the same MutableState objects to the header, info,
 * episode-tab, episode-list and similar-titles items, so a write in one item is seen by the others
 * and by this list. While the list is built it reads activeIsSeries, selectedTab, episodes and
 * similarMovies, and their current values decide which items are emitted. A local download
 * snackbar is drawn over the list and is shown or hidden through showDownloadToast.
 */
package buzz.flicka.app.ui.details

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import buzz.flicka.app.core.access.AccessControlRepository
import buzz.flicka.app.data.catalogue.CatalogueRepository
import buzz.flicka.app.data.model.AccessDecision
import buzz.flicka.app.data.model.EpisodeItem
import buzz.flicka.app.data.model.MovieItem
import buzz.flicka.app.ui.theme.flickaSurface
import buzz.flicka.app.ui.theme.textPrimary
import kotlinx.coroutines.CoroutineScope

/**
 * Scaffold body of the details screen: the scrolling content list and the download snackbar on top of it.
 */
internal class DetailsScreenContent(
    private val listState: LazyListState,
    private val onBack: () -> Unit,
    private val context: Context,
    private val isSeries: Boolean,
    private val isPurchased: MutableState<Boolean>,
    private val activeIsSeries: MutableState<Boolean>,
    private val onNavigateToSignUp: () -> Unit,
    private val onPlay: (String, String, String?) -> Unit,
    private val activeContentId: MutableState<String>,
    private val scope: CoroutineScope,
    private val accessRepo: AccessControlRepository,
    private val onNavigateToAuth: () -> Unit,
    private val onNavigateToDownloads: () -> Unit,
    private val permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val permissionsToRequest: Array<String>,
    private val catalogueRepo: CatalogueRepository,
    private val movie: MutableState<MovieItem?>,
    private val episodes: MutableState<List<EpisodeItem>>,
    private val isEligibleForTrial: MutableState<Boolean>,
    private val showTrialConfirmDialog: MutableState<Boolean>,
    private val selectedEpisode: MutableState<EpisodeItem?>,
    private val purchasedEpisodeIds: MutableState<Set<String>>,
    private val showEpisodeDetailSheet: MutableState<Boolean>,
    private val isCheckingAccess: MutableState<Boolean>,
    private val pendingEpisodeId: MutableState<String?>,
    private val customPurchaseMovie: MutableState<MovieItem?>,
    private val showPurchaseSheet: MutableState<Boolean>,
    private val pendingAccessDecision: MutableState<AccessDecision?>,
    private val isDirectPurchase: MutableState<Boolean>,
    private val pendingDownloadMovie: MutableState<MovieItem?>,
    private val snackbarHostState: SnackbarHostState,
    private val planBlockDownloadMessage: MutableState<String>,
    private val showPlanDownloadBlockDialog: MutableState<Boolean>,
    private val isSaved: MutableState<Boolean>,
    private val isRated: MutableState<Boolean>,
    private val selectedTab: MutableIntState,
    private val isBulkSelecting: MutableState<Boolean>,
    private val selectedEpisodeIds: MutableState<Set<String>>,
    private val requestSeasonInput: MutableState<String>,
    private val showRequestSeasonDialog: MutableState<Boolean>,
    private val similarMovies: MutableState<List<MovieItem>>,
    private val showDownloadToast: MutableState<Boolean>,
    private val downloadMessage: MutableState<String>
) {
  // Declared as an operator invoke, so callers use an instance like a composable function, for
  // example content(padding). The given padding is applied to the whole Box, so both the list and
  // the snackbar stay inside it.
  @Composable
  operator fun invoke(padding: PaddingValues) {
    // Box draws later children on top of earlier ones, so the snackbar declared after the
    // LazyColumn overlays the list. TopStart is only the default alignment, and the snackbar
    // overrides it with its own align modifier.
    Box(
      Modifier.fillMaxSize().padding(padding),
      Alignment.TopStart
    ) {
      // The same listState object is also handed to SimilarMoviesSection, so both work with one
      // scroll state rather than two.
      LazyColumn(Modifier.fillMaxSize(), listState) {
        item {
          // The header is always the first item. The LazyItemScope receiver is passed through
          // explicitly as this.
          DetailsHeaderItem(movie, onBack, context).Content(this)
        }
        item {
          // Runs the item's invoke with the item object as receiver. This item gets both the
          // constructor's fixed isSeries flag and the mutable activeIsSeries, and they are
          // separate values.
          with(DetailsInfoItem(
            context,
            onNavigateToSignUp,
            activeIsSeries,
            isPurchased,
            onPlay,
            activeContentId,
            scope,
            accessRepo,
            onNavigateToAuth,
            onNavigateToDownloads,
            permissionLauncher,
            permissionsToRequest,
            movie,
            isSeries,
            episodes,
            isEligibleForTrial,
            showTrialConfirmDialog,
            selectedEpisode,
            purchasedEpisodeIds,
            showEpisodeDetailSheet,
            isCheckingAccess,
            pendingEpisodeId,
            customPurchaseMovie,
            showPurchaseSheet,
            pendingAccessDecision,
            isDirectPurchase,
            pendingDownloadMovie,
            snackbarHostState,
            planBlockDownloadMessage,
            showPlanDownloadBlockDialog,
            catalogueRepo,
            isSaved,
            isRated
          )) { invoke() }
        }
        item {
          // The item slot always exists, but for a non-series title it composes nothing, so the
          // tab row only appears while activeIsSeries is true.
          if (activeIsSeries.value) {
            with(EpisodeTabRow(episodes, activeIsSeries, selectedTab)) { invoke() }
          }
        }
        // Episode list only on the first tab
        if (episodes.value.isNotEmpty() && selectedTab.intValue == 0) {
          // All episodes go into one lazy item instead of one item per episode, so the whole list
          // is composed as a single block. Example: a series on selectedTab 1 emits no episode
          // item at all, even with a full episode list.
          item {
            with(EpisodeListItemContent(
              isPurchased = isPurchased,
              activeIsSeries = activeIsSeries,
              episodes = episodes,
              selectedEpisode = selectedEpisode,
              showEpisodeDetailSheet = showEpisodeDetailSheet,
              context = context,
              scope = scope,
              accessRepo = accessRepo,
              activeContentId = activeContentId,
              permissionLauncher = permissionLauncher,
              permissionsToRequest = permissionsToRequest,
              onNavigateToDownloads = onNavigateToDownloads,
              movie = movie,
              purchasedEpisodeIds = purchasedEpisodeIds,
              pendingEpisodeId = pendingEpisodeId,
              customPurchaseMovie = customPurchaseMovie,
              pendingDownloadMovie = pendingDownloadMovie,
              snackbarHostState = snackbarHostState,
              planBlockDownloadMessage = planBlockDownloadMessage,
              showPlanDownloadBlockDialog = showPlanDownloadBlockDialog,
              showPurchaseSheet = showPurchaseSheet,
              isBulkSelecting = isBulkSelecting,
              selectedEpisodeIds = selectedEpisodeIds,
              requestSeasonInput = requestSeasonInput,
              showRequestSeasonDialog = showRequestSeasonDialog
            )) { Content() }
          }
        }
        // Movies show similar titles directly, series only on the second tab
        if ((!activeIsSeries.value || selectedTab.intValue == 1) && similarMovies.value.isNotEmpty()) {
          // Example traces of the condition: a movie on tab 0 with five similar titles shows the
          // section. A series on tab 0 hides it, and a series on tab 1 shows it. An empty
          // similarMovies list hides it in every case.
          item {
            SimilarMoviesSection(
              similarMovies,
              activeContentId,
              activeIsSeries,
              scope,
              listState,
              selectedTab
            )
          }
        }
        item {
          // The fixed 32 dp spacer is always the last item, which leaves space below whichever
          // section ends the list.
          Spacer(Modifier.height(32.dp))
        }
      }
      // This snackbar is driven by showDownloadToast rather than by snackbarHostState, and nothing
      // here hides it on a timer. It stays visible until OK sets the flag back to false or other
      // code clears it.
      if (showDownloadToast.value) {
        Snackbar(
          Modifier.align(Alignment.BottomCenter).padding(16.dp),
          action = {
            TextButton(onClick = { showDownloadToast.value = false }) {
              Text("OK")
            }
          },
          containerColor = flickaSurface,
          contentColor = textPrimary
        ) {
          // The message text sets its colour to white itself, so the contentColor given to the
          // Snackbar does not decide the message's colour.
          Text(downloadMessage.value, color = Color.White)
        }
      }
    }
  }
}
