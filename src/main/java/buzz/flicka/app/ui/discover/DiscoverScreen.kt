/*
 * Loads the whole catalogue once, derives the genre list from it and shows either every title or
 * only those of the chosen genre. allContent feeds both the chips and the filter. The chips write
 * selectedGenreState, which drives the filter effect, and that effect writes searchResultsState
 * for the list to read. "All" is the reserved value meaning no filter.
 */
package buzz.flicka.app.ui.discover

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import buzz.flicka.app.data.catalogue.CatalogueRepository
import buzz.flicka.app.data.model.MovieItem
import buzz.flicka.app.ui.common.MovieCard
import buzz.flicka.app.ui.navigation.FlickaBottomBar
import buzz.flicka.app.ui.navigation.Screen
import buzz.flicka.app.ui.theme.scaffoldBackground

/** Discover: genre chips narrow the catalogue; a title opens its details. */
@Composable
fun DiscoverScreen(onSelectMovie: (String, Boolean) -> Unit, onNavigate: (String) -> Unit) {
    // Remembered, so one repository serves the screen for as long as it stays in composition.
    val repo = remember { CatalogueRepository() }
    val allContent = remember { mutableStateOf<List<MovieItem>>(emptyList()) }
    val selectedGenreState = remember { mutableStateOf("All") }
    val searchResultsState = remember { mutableStateOf<List<MovieItem>>(emptyList()) }
    // Keyed on Unit, so it runs once per entry into composition. Movies come first, then series,
    // and the list stays empty until this finishes.
    LaunchedEffect(Unit) { allContent.value = repo.getAllMovies() + repo.getAllSeries() }
    // Recomputed on every recomposition. distinct keeps the first-seen order, so genres follow
    // "All" in the order the catalogue first mentions them.
    val genres = listOf("All") + allContent.value.flatMap { it.genres }.distinct()
    val isDisplayingResults = selectedGenreState.value != "All"
    // Reruns when the genre or the catalogue changes. Matching is by exact string: with "Drama"
    // chosen, a title tagged ["Drama", "Crime"] stays and one tagged ["drama"] does not.
    LaunchedEffect(selectedGenreState.value, allContent.value) {
        searchResultsState.value = allContent.value.filter { selectedGenreState.value in it.genres }
    }
    Scaffold(
        bottomBar = { FlickaBottomBar(currentRoute = Screen.Discover.route, onNavigate = onNavigate) },
        containerColor = scaffoldBackground
    ) { padding ->
        LazyColumn(modifier = Modifier.fillMaxSize().padding(padding)) {
            item {
                LazyRow(contentPadding = PaddingValues(16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Chips are addressed by index into genres; a GenreChipItem is built for each
                    // index and called with the item scope and that index.
                    items(genres.size) { GenreChipItem(genres, selectedGenreState)(this, it) }
                }
            }
            item { SearchHeaderItem(isDisplayingResults, searchResultsState)(this) }
            if (isDisplayingResults) {
                // Both branches key items by id, so each id must appear only once in the list
                // being shown.
                items(searchResultsState.value, key = { it.id }) { movie ->
                    MovieCard(movie, MovieSelectClick(onSelectMovie, movie), Modifier.padding(horizontal = 16.dp, vertical = 6.dp))
                }
            } else {
                items(allContent.value, key = { it.id }) { movie ->
                    MovieCard(movie, MovieSelectTap(onSelectMovie, movie), Modifier.padding(horizontal = 16.dp, vertical = 6.dp))
                }
            }
        }
    }
}
