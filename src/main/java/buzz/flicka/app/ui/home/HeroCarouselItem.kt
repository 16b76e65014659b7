/*
 * Renders the featured hero carousel as one lazy-list item. It reads the shared state holders into
 * plain values and turns the carousel's callbacks into watchlist toggles, title selection or
 * navigation.
 */
package buzz.flicka.app.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import buzz.flicka.app.data.catalogue.CatalogueRepository
import buzz.flicka.app.data.model.MovieItem
import buzz.flicka.app.ui.navigation.Screen

@Composable
fun LazyItemScope.HeroCarouselItem(
    activeHero: MovieItem?,
    catalogueRepo: CatalogueRepository,
    onSelectMovie: (String, Boolean) -> Unit,
    onNavigate: (String) -> Unit,
    heroMovies: MutableState<List<MovieItem>>,
    currentHeroIndex: MutableIntState,
    savedIds: State<Set<String>>,
    isEligibleForTrial: MutableState<Boolean>
) {
    // isSaved is false when there is no active hero. Select and play both pass the movie's id and
    // series flag to onSelectMovie, so they lead to the same screen.
    FeaturedHeroCarousel(
        activeHero = activeHero,
        heroMovies = heroMovies.value,
        currentIndex = currentHeroIndex.intValue,
        isSaved = activeHero?.id in savedIds.value,
        isEligibleForTrial = isEligibleForTrial.value,
        onToggleWatchlist = { catalogueRepo.toggleWatchlist(it) },
        onSelectMovie = { onSelectMovie(it.id, it.isSeries) },
        onPlayMovie = { onSelectMovie(it.id, it.isSeries) },
        onStartTrial = { onNavigate(Screen.Auth.createRoute("signup")) }
    )
}
