/*
 * Shows the watchlist and the continue-watching titles as two tabs over a three-column poster
 * grid. Changes to the watchlist ids drive reloading: each change restarts an effect that fetches
 * both lists into local state, and the selected tab only picks which list is drawn. An empty list
 * replaces the grid with a prompt that routes to Discover, and each card passes its movie to
 * onSelectMovie.
 */
package buzz.flicka.app.ui.myflicka

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import buzz.flicka.app.data.catalogue.CatalogueRepository
import buzz.flicka.app.data.model.MovieItem
import buzz.flicka.app.ui.common.MovieCard
import buzz.flicka.app.ui.navigation.FlickaBottomBar
import buzz.flicka.app.ui.navigation.Screen
import buzz.flicka.app.ui.theme.flickaDark
import buzz.flicka.app.ui.theme.flickaRed
import buzz.flicka.app.ui.theme.textPrimary
import buzz.flicka.app.ui.theme.textTertiary

/** My Flicka: the user's list and the titles being watched, one tab each, as a poster grid. */
@Composable
fun MyFlickaScreen(onSelectMovie: (String, Boolean) -> Unit, onNavigate: (String) -> Unit) {
    // Remembered so that one repository instance serves the screen across recompositions.
    val repo = remember { CatalogueRepository() }
    val tabs = listOf("My List", "Continue Watching")
    // Index 0 means My List and any other value means Continue Watching. The holder itself, not
    // its value, goes to the tab row pieces.
    val selectedTab = remember { mutableIntStateOf(0) }
    // Only the watchlist ids are observed here. The movie lists are fetched by the effect below
    // rather than collected.
    val ids by repo.watchlistFlow.collectAsState()
    // Both lists start empty, so the empty-state prompt shows until the first fetch returns.
    var myList by remember { mutableStateOf<List<MovieItem>>(emptyList()) }
    var watching by remember { mutableStateOf<List<MovieItem>>(emptyList()) }

    // Keyed on ids: when the watchlist changes, the running effect is cancelled and both lists are
    // fetched again, Continue Watching included. Switching tabs does not refetch.
    LaunchedEffect(ids) {
        myList = repo.getWatchlistMovies()
        // Progress entries become MovieItem so that one card type draws both tabs. Only the id,
        // title, poster and series flag carry over.
        watching = repo.getContinueWatching().map { MovieItem(it.contentId, it.title, posterPath = it.poster, isSeries = it.isSeries) }
    }

    Scaffold(
        containerColor = flickaDark,
        bottomBar = { FlickaBottomBar(currentRoute = Screen.MyFlicka.route, onNavigate = onNavigate) }
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            Text(
                "My Flicka",
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.Black,
                color = textPrimary,
                modifier = Modifier.statusBarsPadding().padding(16.dp)
            )
            TabRow(
                selectedTabIndex = selectedTab.intValue,
                containerColor = flickaDark,
                indicator = { positions -> TabIndicator(selectedTab)(positions) },
                divider = tabRowDivider,
                tabs = { TabItems(tabs, selectedTab)() }
            )
            // The tab index is read here, so a tab change recomposes this part with the other
            // list.
            val movies = if (selectedTab.intValue == 0) myList else watching
            // An empty list, including the state before the first load, shows the prompt instead
            // of the grid.
            if (movies.isEmpty()) {
                Column(
                    Modifier.fillMaxSize().padding(32.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center
                ) {
                    Text("Nothing here yet", style = MaterialTheme.typography.bodyMedium, color = textTertiary)
                    Spacer(Modifier.height(16.dp))
                    Button(
                        onClick = { onNavigate(Screen.Discover.route) },
                        colors = ButtonDefaults.buttonColors(containerColor = flickaRed),
                        content = exploreCatalogueButtonContent
                    )
                }
            } else {
                LazyVerticalGrid(
                    columns = GridCells.Fixed(3),
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(12.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // No key is given, so the grid tracks cards by position. Each card's click is
                    // built from the movie at index i.
                    items(movies.size, null, null, ItemContentTypeAt(NullContentType, movies)) { i ->
                        MovieCard(movies[i], onClick = MovieClick(onSelectMovie, movies[i]), posterHeight = 160.dp)
                    }
                }
            }
        }
    }
}
