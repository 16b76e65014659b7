/*
 * Builds the home screen's scrolling body inside a Box: a loading skeleton or the full catalogue
 * list, with the top navigation bar and an offline banner stacked on top. The class holds the
 * screen's state holders, lists and callbacks, and its BoxScope operator invoke turns them into
 * UI. Reading each state's value while composing ties this content to that state, so it recomposes
 * when the state changes. The same onSelectMovie and onNavigate callbacks go to every section and
 * to the nav bar, so selection and navigation go through the caller. Opening the drawer runs in a
 * coroutine on the given scope.
 */
package buzz.flicka.app.ui.home

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.DrawerState
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import buzz.flicka.app.core.network.ConnectivityState
import buzz.flicka.app.data.catalogue.CatalogueRepository
import buzz.flicka.app.data.model.DJItem
import buzz.flicka.app.data.model.MovieItem
import buzz.flicka.app.data.model.WatchProgressItem
import buzz.flicka.app.ui.theme.spacing
import com.google.firebase.auth.FirebaseUser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Content of the HomeScreen pull-to-refresh box: the catalogue list (or a loading
 * skeleton), the top navigation overlay and the connectivity banner.
 */
internal class HomeScreenBoxContent(
    private val activeHero: MovieItem?,
    private val savedIds: State<Set<String>>,
    private val catalogueRepo: CatalogueRepository,
    private val onSelectMovie: (String, Boolean) -> Unit,
    private val onNavigate: (String) -> Unit,
    private val mySavedMovies: List<MovieItem>,
    private val filteredMovies: List<MovieItem>,
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
    private val currentUser: FirebaseUser?,
    private val isLoading: MutableState<Boolean>,
    private val allMovies: MutableState<List<MovieItem>>,
    private val heroMovies: MutableState<List<MovieItem>>,
    private val currentHeroIndex: MutableIntState,
    private val isEligibleForTrial: MutableState<Boolean>,
    private val continueWatchingList: MutableState<List<WatchProgressItem>>,
    private val selectedCategory: MutableState<String>,
    private val topDJs: MutableState<List<DJItem>>,
    private val popularSeries: MutableState<List<MovieItem>>,
    private val userAvatarColor: MutableState<Color>,
    private val userInitial: MutableState<String>,
    private val connectivityState: State<ConnectivityState>,
) {
    @Composable
    operator fun BoxScope.invoke() {
        // The children of this Box draw in order, so the nav bar draws over the list and the
        // banner draws over both; the banner's TopCenter alignment is measured against this
        // full-size Box.
        Box(Modifier.fillMaxSize()) {
            // The skeleton shows only while loading and both lists are still empty. If isLoading
            // is true but allMovies already holds 20 films, the real list stays visible, so a
            // refresh does not blank what the user already sees.
            if (isLoading.value && allMovies.value.isEmpty() && heroMovies.value.isEmpty()) {
                LazyColumn(Modifier.fillMaxSize()) {
                    // The skeleton mirrors the real list's opening shape: a hero placeholder, a 16
                    // dp gap, then two carousel placeholders.
                    item { HeroBannerPlaceholder() }
                    item { Spacer(Modifier.height(16.dp)) }
                    item { CarouselSkeleton(label = "Récemment sortis") }
                    item { CarouselSkeleton(label = "Tendance cette semaine") }
                }
            } else {
                LazyColumn(Modifier.fillMaxSize()) {
                    // 1. Hero
                    item {
                        // The hero item gets the state holders rather than their current values,
                        // so the index and hero list reach the composable as state.
                        HeroCarouselItem(
                            activeHero = activeHero,
                            catalogueRepo = catalogueRepo,
                            onSelectMovie = onSelectMovie,
                            onNavigate = onNavigate,
                            heroMovies = heroMovies,
                            currentHeroIndex = currentHeroIndex,
                            savedIds = savedIds,
                            isEligibleForTrial = isEligibleForTrial,
                        )
                    }

                    // 2. Reprendre la liste
                    if (continueWatchingList.value.isNotEmpty()) {
                        // This row is added only when there is progress to resume, so the list's
                        // item count and positions change when the list fills or empties.
                        item {
                            HomeContinueWatchingItem(
                                onSelectMovie = onSelectMovie,
                                onNavigate = onNavigate,
                                continueWatchingList = continueWatchingList,
                            )
                        }
                    }

                    // 3. Ma liste
                    item {
                        // Unlike the conditional sections, My List is always emitted, even when
                        // mySavedMovies is empty.
                        HomeMyListItem(
                            mySavedMovies = mySavedMovies,
                            onSelectMovie = onSelectMovie,
                            onNavigate = onNavigate,
                        )
                    }

                    // 4. Tous les films
                    item {
                        PopularFilmsItem(
                            onSelectMovie = onSelectMovie,
                            onNavigate = onNavigate,
                            allMovies = allMovies,
                        )
                    }

                    // 5. Filtre catégories
                    item {
                        // The category filter gets the selectedCategory holder itself;
                        // filteredMovies, which the next item shows, is passed in as a plain list.
                        TendancesFilterItem(
                            onNavigate = onNavigate,
                            selectedCategory = selectedCategory,
                        )
                    }

                    // 6. Films filtrés
                    item {
                        MasonryGridItem(
                            filteredMovies = filteredMovies,
                            onSelectMovie = onSelectMovie,
                        )
                    }

                    // 7. Top DJ
                    if (topDJs.value.isNotEmpty()) {
                        // Like the resume row, the DJ section is emitted only when topDJs is
                        // non-empty.
                        item {
                            TopDjsItem(
                                onNavigate = onNavigate,
                                topDJs = topDJs,
                            )
                        }
                    }

                    // 8. Séries populaires
                    if (popularSeries.value.isNotEmpty()) {
                        // The series section is emitted only when popularSeries has entries.
                        item {
                            PopularSeriesItem(
                                onSelectMovie = onSelectMovie,
                                onNavigate = onNavigate,
                                popularSeries = popularSeries,
                            )
                        }
                    }

                    // The trailing spacer adds the theme's xxLarge gap after the last section, so
                    // the final row can scroll up past the bottom edge.
                    item { Spacer(Modifier.height(MaterialTheme.spacing.xxLarge)) }
                }
            }

            // Top Nav Overlay — always visible on top
            NetflixTopNav(
                onMenuClick = { scope.launch { openDrawer(drawerState) } },
                onNavigate = onNavigate,
                avatarColor = userAvatarColor.value,
                initial = userInitial.value,
                isLoggedIn = currentUser != null,
            )

            // Connectivity banner — slides in from top when offline, out when back
            val showBanner = connectivityState.value == ConnectivityState.LOST
                || connectivityState.value == ConnectivityState.RECONNECTING
            // The banner shows only for LOST or RECONNECTING; every other state hides it. On entry
            // it starts one full height above its final place (-it) and slides down over 350 ms
            // while fading in over 300 ms. On exit it slides up over 300 ms while its fade ends
            // earlier, at 250 ms.
            AnimatedVisibility(
                visible = showBanner,
                modifier = Modifier.align(Alignment.TopCenter),
                enter = slideInVertically(
                    initialOffsetY = { -it },
                    animationSpec = tween(350, easing = FastOutSlowInEasing),
                ) + fadeIn(animationSpec = tween(300)),
                exit = slideOutVertically(
                    targetOffsetY = { -it },
                    animationSpec = tween(300, easing = FastOutSlowInEasing),
                ) + fadeOut(animationSpec = tween(250)),
            ) {
                // The banner gets the state holder, so it can follow the switch from LOST to
                // RECONNECTING without this scope passing a new value.
                OfflineBanner(connectivityState = connectivityState)
            }
        }
    }
}
