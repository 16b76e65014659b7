/*
 * Lays out the home screen as a Material 3 scaffold with a bottom navigation bar, a
 * pull-to-refresh box around the home content, and an update dialog drawn after the scaffold. The
 * constructor gathers the screen's state holders and callbacks, and invoke must run in a
 * composition. The same MutableState objects for hero movies, top DJs, all movies, popular series
 * and continue-watching go both to refreshHomeContent and to HomeScreenBoxContent. Whatever a
 * refresh writes into them is therefore what the content reads on its next recomposition.
 */
package buzz.flicka.app.ui.home

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DrawerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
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
 * activeHero, mySavedMovies and filteredMovies are plain values rather than states, so they stay
 * fixed for one instance and change only when a new instance is built with new values.
 */
internal class HomeScreenScaffold(private val onNavigate: (route: String) -> Unit, private val scope: CoroutineScope, private val catalogueRepo: CatalogueRepository, private val isRefreshingState: MutableState<Boolean>, private val heroMoviesState: MutableState<List<MovieItem>>, private val topDJsState: MutableState<List<DJItem>>, private val allMoviesState: MutableState<List<MovieItem>>, private val popularSeriesState: MutableState<List<MovieItem>>, private val continueWatchingListState: MutableState<List<WatchProgressItem>>, private val activeHero: MovieItem?, private val savedIdsState: State<Set<String>>, private val onSelectMovie: (movieId: String, isSeries: Boolean) -> Unit, private val mySavedMovies: List<MovieItem>, private val filteredMovies: List<MovieItem>, private val drawerState: DrawerState, private val currentUser: FirebaseUser?, private val isLoadingState: MutableState<Boolean>, private val currentHeroIndexState: MutableIntState, private val isEligibleForTrialState: MutableState<Boolean>, private val selectedCategoryState: MutableState<String>, private val userAvatarColorState: MutableState<Color>, private val userInitialState: MutableState<String>, private val connectivityState: State<ConnectivityState>, private val updateInfoState: MutableState<AppUpdateInfo?>) {
    /**
     * PullToRefreshBox is marked experimental in Material 3, so the opt-in is required for it to
     * compile.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke() {
        Scaffold(
            bottomBar = { HomeBottomBar(onNavigate) },
            containerColor = ScaffoldBackground,
        ) { padding ->
            val refreshing by isRefreshingState
            // Keyed only on scope and catalogueRepo, so the same callback object survives
            // recompositions while those two stay the same, and PullToRefreshBox is not handed a
            // new lambda each time.
            val onRefresh = remember<() -> Unit>(scope, catalogueRepo) {
                // Pull-to-refresh reloads the home catalogue in the screen's scope.
                {
                    // The callback returns at once and the reload runs in the screen's scope. The
                    // indicator follows isRefreshingState, which is handed to refreshHomeContent.
                    scope.launch {
                        // Only the refreshing flag and the five catalogue list states are passed,
                        // so the user fields, saved ids, hero index and category are left as they
                        // are by a pull.
                        refreshHomeContent(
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
            // Reading refreshing through the delegate makes this block recompose when
            // isRefreshingState changes, which shows or hides the indicator. Only the scaffold's
            // bottom padding is applied, which keeps the content above the bottom bar.
            PullToRefreshBox(
                isRefreshing = refreshing,
                onRefresh = onRefresh,
                modifier = Modifier.fillMaxSize().padding(bottom = padding.calculateBottomPadding()),
            ) {
                // A fresh HomeScreenBoxContent is built on each recomposition of this lambda, and
                // with makes it the receiver so its invoke runs inside the box's content scope.
                with(
                    HomeScreenBoxContent(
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
                    )
                ) { invoke() }
            }
        }
        val updateInfo by updateInfoState
        // The delegated local cannot be smart cast, so it is copied into a plain val that the null
        // check below can narrow to AppUpdateInfo.
        val appUpdateInfo = updateInfo
        // The dialog is emitted after the Scaffold rather than inside it, so it does not depend on
        // the scaffold's padding or the refresh box.
        if (appUpdateInfo != null) {
            // Dismissing the update dialog does nothing: the callback captures nothing, so one
            // instance lasts for the life of this call site, and the dialog leaves the screen only
            // when updateInfoState is set back to null.
            AppUpdateDialog(appUpdateInfo, onDismiss = {})
        }
    }
}
