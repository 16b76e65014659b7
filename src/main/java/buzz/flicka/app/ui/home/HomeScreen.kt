package buzz.flicka.app.ui.home

import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import buzz.flicka.app.core.auth.UserSession
import buzz.flicka.app.core.network.NetworkConnectivityObserver
import buzz.flicka.app.core.update.AppUpdateHelper
import buzz.flicka.app.core.update.AppUpdateInfo
import buzz.flicka.app.data.catalogue.CatalogueRepository
import buzz.flicka.app.data.model.DJItem
import buzz.flicka.app.data.model.MovieItem
import buzz.flicka.app.data.model.WatchProgressItem
import buzz.flicka.app.data.trial.FreeTrialRepository
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The start screen: the drawer around HomeScreenScaffold, with every state the scaffold reads.
 * The catalogue loads once per signed-in user and then follows the repository's flows.
 */
@Composable
fun HomeScreen(
    onSelectMovie: (movieId: String, isSeries: Boolean) -> Unit,
    onNavigate: (route: String) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val catalogueRepo = remember { CatalogueRepository() }
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val isLoading = remember { mutableStateOf(true) }
    val isRefreshing = remember { mutableStateOf(false) }
    val heroMovies = remember { mutableStateOf(emptyList<MovieItem>()) }
    val allMovies = remember { mutableStateOf(emptyList<MovieItem>()) }
    val popularSeries = remember { mutableStateOf(emptyList<MovieItem>()) }
    val topDJs = remember { mutableStateOf(emptyList<DJItem>()) }
    val continueWatchingList = remember { mutableStateOf(emptyList<WatchProgressItem>()) }
    val currentHeroIndex = remember { mutableIntStateOf(0) }
    val isEligibleForTrial = remember { mutableStateOf(false) }
    val selectedCategory = remember { mutableStateOf("All") }
    val userAvatarColor = remember { mutableStateOf(UserSession.cachedAvatarColor) }
    val userInitial = remember { mutableStateOf(UserSession.cachedInitial) }
    val updateInfo = remember { mutableStateOf<AppUpdateInfo?>(null) }
    val currentUser by UserSession.currentUserFlow.collectAsState()
    val savedIds = catalogueRepo.watchlistFlow.collectAsState()
    val connectivityObserver = remember { NetworkConnectivityObserver(context) }
    val connectivityFlow = remember { connectivityObserver.observe() }
    val connectivityState = connectivityFlow.collectAsState(connectivityObserver.currentState())

    // The first load goes through the same reload as pull-to-refresh, with isLoading as its flag;
    // signing in or out loads again (continue watching and my list are per user).
    LaunchedEffect(currentUser) {
        userAvatarColor.value = UserSession.cachedAvatarColor
        userInitial.value = UserSession.cachedInitial
        launch { isEligibleForTrial.value = FreeTrialRepository.isEligibleForFreeTrial(currentUser?.uid) }
        refreshHomeContent(catalogueRepo, isLoading, heroMovies, topDJs, allMovies, popularSeries, continueWatchingList)
        catalogueRepo.getWatchlistMovies()
    }
    // Then the movie and series lists follow the catalogue's live flows.
    LaunchedEffect(catalogueRepo) {
        launch { loadHomeMovies(catalogueRepo, allMovies, heroMovies) }
        loadPopularSeries(catalogueRepo, popularSeries)
    }
    LaunchedEffect(Unit) {
        runCatching { AppUpdateHelper.checkUpdate(context) }.getOrNull()
            ?.takeIf { it.hasUpdate }?.let { updateInfo.value = it }
    }
    // The hero shows each featured title in turn, for as long as there is more than one.
    LaunchedEffect(heroMovies.value.size > 1) {
        while (heroMovies.value.size > 1) {
            delay(HERO_INTERVAL_MS)
            currentHeroIndex.intValue = (currentHeroIndex.intValue + 1) % heroMovies.value.size
        }
    }

    val activeHero = heroMovies.value.getOrNull(currentHeroIndex.intValue) ?: heroMovies.value.firstOrNull()
    val mySavedMovies = remember(savedIds.value, allMovies.value, popularSeries.value) {
        (allMovies.value + popularSeries.value).distinctBy { it.id }.filter { it.id in savedIds.value }
    }
    // Matched as the genre collection that the grid's "See all" opens matches them.
    val filteredMovies = remember(selectedCategory.value, allMovies.value) {
        val cat = selectedCategory.value
        if (cat == "All") allMovies.value
        else allMovies.value.filter { m ->
            m.genres.any { it.equals(cat, true) } || m.title.contains(cat, true) || m.djName?.contains(cat, true) == true
        }
    }.take(GRID_SIZE)

    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = { HomeDrawerContent(scope, drawerState, onNavigate) },
    ) {
        HomeScreenScaffold(
            onNavigate, scope, catalogueRepo, isRefreshing, heroMovies, topDJs, allMovies, popularSeries,
            continueWatchingList, activeHero, savedIds, onSelectMovie, mySavedMovies, filteredMovies, drawerState,
            currentUser, isLoading, currentHeroIndex, isEligibleForTrial, selectedCategory, userAvatarColor,
            userInitial, connectivityState, updateInfo,
        )()
    }
}

private const val HERO_INTERVAL_MS = 6_000L

/** The grid shows this many titles of the chosen category; "See all" opens the rest. */
private const val GRID_SIZE = 12
