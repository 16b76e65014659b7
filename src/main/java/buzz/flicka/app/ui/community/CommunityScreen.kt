/*
 * Builds the community tab as one lazy column inside a scaffold with the shared bottom bar.
 * CommunityScreen keeps three movie lists and a watcher-count map in remembered state. It fills
 * the lists once from CatalogueRepository and lays them out as a header, a trending section, a
 * new-this-week section and a ranked most-viewed list. The card composables below draw single
 * entries, and each sends taps to onItemClick with the title's id and series flag.
 */
package buzz.flicka.app.ui.community

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import buzz.flicka.app.data.catalogue.CatalogueRepository
import buzz.flicka.app.data.model.MovieItem
import buzz.flicka.app.ui.common.MovieCard
import buzz.flicka.app.ui.navigation.FlickaBottomBar
import buzz.flicka.app.ui.navigation.Screen
import buzz.flicka.app.ui.theme.flickaDark
import buzz.flicka.app.ui.theme.flickaGold
import buzz.flicka.app.ui.theme.textPrimary
import buzz.flicka.app.ui.theme.textSecondary
import buzz.flicka.app.ui.theme.textTertiary

/** Community: trending titles, new this week and the most viewed; a tap opens a title's details. */
@Composable
fun CommunityScreen(onItemClick: (String, Boolean) -> Unit, onNavigate: (String) -> Unit) {
    // remember keeps one repository instance across recompositions instead of building a new one
    // each time.
    val repo = remember { CatalogueRepository() }
    val trendingMovies = remember { mutableStateOf<List<MovieItem>>(emptyList()) }
    val newThisWeek = remember { mutableStateOf<List<MovieItem>>(emptyList()) }
    val mostViewedMovies = remember { mutableStateOf<List<MovieItem>>(emptyList()) }
    // Titles with no count show 0 watchers.
    val watcherCounts = remember { mutableStateMapOf<String, Int>() }

    // With Unit as the key, this runs once when the screen enters composition. The three loads run
    // one after another, so trending can appear before the other two lists arrive.
    LaunchedEffect(Unit) {
        trendingMovies.value = repo.getTrendingDJMovies()
        newThisWeek.value = repo.getLatestDJMovies()
        // take(10) caps the ranked list at ten entries; a shorter result shows every entry.
        mostViewedMovies.value = repo.getPopularDJSeries().take(10)
    }

    Scaffold(
        containerColor = flickaDark,
        bottomBar = { FlickaBottomBar(currentRoute = Screen.Community.route, onNavigate = onNavigate) }
    ) { padding ->
        LazyColumn(Modifier.fillMaxSize().padding(padding)) {
            item {
                Text(
                    "Community",
                    style = MaterialTheme.typography.headlineMedium,
                    fontWeight = FontWeight.Black,
                    color = textPrimary,
                    modifier = Modifier.statusBarsPadding().padding(16.dp)
                )
            }
            // Each section object is rebuilt on every pass over this content, and only its content
            // lambda becomes the list item.
            item(content = TrendingSectionItem(onItemClick, trendingMovies, watcherCounts).content)
            item(content = NewThisWeekSectionItem(onItemClick, newThisWeek).content)
            item { CommunitySectionHeader("Most Viewed", "\ud83d\udc40") }
            // Read once, so items() gets a count that matches the list handed to
            // MostViewedItemContent.
            val mostViewed = mostViewedMovies.value
            val rowContent = MostViewedItemContent(mostViewed, watcherCounts, onItemClick, mostViewedMovies)
            // with supplies rowContent as the dispatch receiver, because invoke is a member
            // extension on LazyItemScope and needs both receivers. idx runs from 0 to size - 1.
            items(mostViewed.size) { idx -> with(rowContent) { invoke(idx) } }
        }
    }
}

@Composable
internal fun CommunitySectionHeader(title: String, emoji: String) {
    Text(
        "$emoji  $title",
        style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.Bold,
        color = textPrimary,
        modifier = Modifier.padding(horizontal = 16.dp)
    )
}

@Composable
internal fun TrendingMovieCard(item: MovieItem, watchers: Int, onSelectMovie: (String, Boolean) -> Unit) {
    // The 120dp column fixes the card width, since MovieCard fills whatever width it is given.
    Column(Modifier.width(120.dp)) {
        MovieCard(item, onClick = { onSelectMovie(item.id, item.isSeries) }, posterHeight = 170.dp)
        Text("$watchers watching", style = MaterialTheme.typography.labelSmall, color = textTertiary)
    }
}

@Composable
internal fun NewThisWeekCard(item: MovieItem, onSelectMovie: (String, Boolean) -> Unit) {
    MovieCard(item, onClick = { onSelectMovie(item.id, item.isSeries) }, modifier = Modifier.width(110.dp), posterHeight = 150.dp)
}

@Composable
internal fun MostViewedRow(rank: Int, movie: MovieItem, watcherCount: Int, onClick: (String, Boolean) -> Unit) {
    // clickable comes before padding, so taps anywhere in the padded row count.
    Row(
        Modifier.fillMaxWidth().clickable { onClick(movie.id, movie.isSeries) }.padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A fixed 36dp rank column keeps the titles aligned whether the rank has one digit or two.
        Text("$rank", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Black, color = flickaGold, modifier = Modifier.width(36.dp))
        // weight(1f) gives the title whatever width the rank and the count leave, so a long title
        // ellipsizes instead of pushing the count off the row.
        Column(Modifier.weight(1f)) {
            Text(movie.title, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold, color = textPrimary, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // A null DJ name shows as an empty line, so every row keeps the same height.
            Text(movie.djName.orEmpty(), style = MaterialTheme.typography.bodySmall, color = textSecondary)
        }
        Spacer(Modifier.width(8.dp))
        Text("$watcherCount watching", style = MaterialTheme.typography.labelSmall, color = textTertiary)
    }
}
