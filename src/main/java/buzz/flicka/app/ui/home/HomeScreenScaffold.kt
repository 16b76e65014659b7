package buzz.flicka.app.ui.home

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DrawerState
import androidx.compose.material3.Scaffold
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import buzz.flicka.app.core.network.ConnectivityState
import buzz.flicka.app.core.update.AppUpdateDialog
import buzz.flicka.app.core.update.AppUpdateInfo
import buzz.flicka.app.data.catalogue.CatalogueRepository
import buzz.flicka.app.data.model.DJItem
import buzz.flicka.app.data.model.MovieItem
import buzz.flicka.app.data.model.WatchProgressItem
import buzz.flicka.app.ui.theme.ScaffoldBackground
import com.google.firebase.auth.FirebaseUser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Composable body of the home screen. It draws a Scaffold with the nav bar at the bottom and a
 * pull-to-refresh pane as content, and shows the update dialog above it. Screen data is read
 * through the State holders it was built with, so changes to them still reach the screen when the
 * whole body is skipped.
 */
internal class HomeScreenScaffold(private val onNavigate: (route: String) -> Unit, private val scope: CoroutineScope, private val catalogueRepo: CatalogueRepository, private val isRefreshingState: MutableState<Boolean>, private val heroMoviesState: MutableState<List<MovieItem>>, private val topDJsState: MutableState<List<DJItem>>, private val allMoviesState: MutableState<List<MovieItem>>, private val popularSeriesState: MutableState<List<MovieItem>>, private val continueWatchingListState: MutableState<List<WatchProgressItem>>, private val activeHero: MovieItem?, private val savedIdsState: State<Set<String>>, private val onSelectMovie: (movieId: String, isSeries: Boolean) -> Unit, private val mySavedMovies: List<MovieItem>, private val filteredMovies: List<MovieItem>, private val drawerState: DrawerState, private val currentUser: FirebaseUser?, private val isLoadingState: MutableState<Boolean>, private val currentHeroIndexState: MutableIntState, private val isEligibleForTrialState: MutableState<Boolean>, private val selectedCategoryState: MutableState<String>, private val userAvatarColorState: MutableState<Color>, private val userInitialState: MutableState<String>, private val connectivityState: State<ConnectivityState>, private val updateInfoState: MutableState<AppUpdateInfo?>) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        // When the caller reports no change and the composer allows skipping, the whole body is
        // skipped, the dialog included.
        if ((changed and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -2120789964,
                    changed,
                    -1,
                    "buzz.flicka.app.ui.home.HomeScreen.<anonymous> (HomeScreen.kt:237)"
                )
            }
            val scaffoldBackground = ScaffoldBackground
            Scaffold(
                modifier = null,
                topBar = null,
                bottomBar = rememberComposableLambda(
                    -1233423495,
                    true,
                    HomeScreenNavContent(onNavigate),
                    composer,
                    54
                ),
                snackbarHost = null,
                floatingActionButton = null,
                floatingActionButtonPosition = 0,
                containerColor = scaffoldBackground,
                contentColor = 0L,
                contentWindowInsets = null,
                content = rememberComposableLambda(
                    -213342909,
                    true,
                    object : Function3<PaddingValues, Composer, Int, Unit> {
                        override fun invoke(padding: PaddingValues, composer: Composer, changed: Int) {
                            var changed = changed
                            // If the caller left the padding's change state open, compare it here
                            // so the skip test below takes the padding into account.
                            if ((changed and 6) == 0) {
                                changed = changed or (if (composer.changed(padding)) 4 else 2)
                            }
                            if ((changed and 19) == 18 && composer.skipping) {
                                composer.skipToGroupEnd()
                            } else {
                                if (isTraceInProgress()) {
                                    traceEventStart(
                                        -213342909,
                                        changed,
                                        -1,
                                        "buzz.flicka.app.ui.home.HomeScreen.<anonymous>.<anonymous> (HomeScreen.kt:246)"
                                    )
                                }
                                // Reading the flag inside the content lambda means only the pane
                                // recomposes when refreshing starts or stops, not the whole
                                // Scaffold.
                                val refreshing by isRefreshingState
                                composer.startReplaceGroup(-1459487020)
                                // The refresh callback is built again only when scope or
                                // catalogueRepo is a different instance. The state holders it
                                // passes on are not part of this check.
                                val invalid = composer.changedInstance(scope) or composer.changedInstance(
                                    catalogueRepo
                                )
                                var rememberedValue = composer.rememberedValue()
                                if (invalid || rememberedValue === Composer.Companion.Empty) {
                                    // Pull-to-refresh reloads the home catalogue in the screen's scope.
                                    val refresh = object : () -> Unit {
                                        override fun invoke() {
                                            // The callback returns at once and the reload runs in
                                            // the screen's scope. The indicator follows
                                            // isRefreshingState, which is handed to refreshHome.
                                            scope.launch {
                                                refreshHome(
                                                    catalogueRepo,
                                                    isRefreshingState,
                                                    heroMoviesState,
                                                    topDJsState,
                                                    allMoviesState,
                                                    popularSeriesState,
                                                    continueWatchingListState
                                                )
                                            }
                                        }
                                    }
                                    composer.updateRememberedValue(refresh)
                                    rememberedValue = refresh
                                }
                                val onRefresh = rememberedValue as (() -> Unit)
                                composer.endReplaceGroup()
                                // Only the Scaffold's bottom padding is applied, which keeps the
                                // pane clear of the bottom bar. Top and side insets are not
                                // applied here.
                                PullToRefreshBox(
                                    isRefreshing = refreshing,
                                    onRefresh = onRefresh,
                                    modifier = Modifier.fillMaxSize().padding(bottom = padding.calculateBottomPadding()),
                                    state = null,
                                    contentAlignment = null,
                                    indicator = null,
                                    content = rememberComposableLambda(
                                        497117097,
                                        true,
                                        HomeScreenPaneContent(
                                            activeHero,
                                            savedIdsState,
                                            catalogueRepo,
                                            onSelectMovie,
                                            onNavigate,
                                            mySavedMovies,
                                            filteredMovies,
                                            scope,
                                            drawerState,
                                            currentUser,
                                            isLoadingState,
                                            allMoviesState,
                                            heroMoviesState,
                                            currentHeroIndexState,
                                            isEligibleForTrialState,
                                            continueWatchingListState,
                                            selectedCategoryState,
                                            topDJsState,
                                            popularSeriesState,
                                            userAvatarColorState,
                                            userInitialState,
                                            connectivityState
                                        ),
                                        composer,
                                        54
                                    ),
                                    composer,
                                    1572864,
                                    56
                                )
                                if (isTraceInProgress()) {
                                    traceEventEnd()
                                }
                            }
                        }
                    },
                    composer,
                    54
                ),
                composer,
                806879616,
                443
            )
            // The dialog is composed after the Scaffold, so it draws on top. It is shown for as
            // long as updateInfoState holds a non-null value.
            val updateInfo by updateInfoState
            val appUpdateInfo = updateInfo
            if (appUpdateInfo != null) {
                composer.startReplaceGroup(-507615381)
                var rememberedValue = composer.rememberedValue()
                // This check has no key because the callback captures nothing, so one instance
                // lasts for the life of this call site.
                if (rememberedValue === Composer.Companion.Empty) {
                    // Dismissing the update dialog does nothing.
                    val onDismissRequest = object : () -> Unit {
                        override fun invoke() {
                        }
                    }
                    composer.updateRememberedValue(onDismissRequest)
                    rememberedValue = onDismissRequest
                }
                val onDismiss = rememberedValue as (() -> Unit)
                composer.endReplaceGroup()
                // The dismiss callback is empty, so the dialog leaves the screen only when
                // updateInfoState is set back to null.
                AppUpdateDialog(appUpdateInfo, onDismiss, composer, 48)
            }
            // Closes the trace section opened at the start, and only while tracing is active.
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
