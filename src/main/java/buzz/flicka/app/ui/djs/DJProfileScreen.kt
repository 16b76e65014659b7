/*
 * Renders a DJ profile page with a header, three stats, a bio, filter chips and a three-column
 * grid of that DJ's movies. The main composable keeps the loaded DJ, the full movie list, the
 * filtered list and the chosen filter as remembered state. One effect loads the DJ and movies when
 * the id changes. A second effect rebuilds the filtered list whenever the filter or the full list
 * changes. Tapping a filter chip only writes the filter state, and each grid card passes its movie
 * id and series flag back through the selection callback.
 */
package buzz.flicka.app.ui.djs

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachMoney
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import buzz.flicka.app.data.catalogue.CatalogueRepository
import buzz.flicka.app.data.model.DJItem
import buzz.flicka.app.data.model.MovieItem
import buzz.flicka.app.ui.common.formatPosterUrl
import buzz.flicka.app.ui.theme.flickaBlue
import buzz.flicka.app.ui.theme.flickaCard
import buzz.flicka.app.ui.theme.flickaCardBorder
import buzz.flicka.app.ui.theme.flickaDark
import buzz.flicka.app.ui.theme.flickaGold
import buzz.flicka.app.ui.theme.flickaGreen
import buzz.flicka.app.ui.theme.flickaPurple
import buzz.flicka.app.ui.theme.flickaRed
import buzz.flicka.app.ui.theme.textPrimary
import buzz.flicka.app.ui.theme.textSecondary
import buzz.flicka.app.ui.theme.textTertiary
import coil.compose.AsyncImage

@Composable
fun DJProfileScreen(
    djId: String,
    onSelectMovie: (String, Boolean) -> Unit,
    onBack: () -> Unit,
    onNavigate: (String) -> Unit
) {
    // The repository instance is created once and reused across recompositions, while the DJ list
    // is read from the class itself rather than from this instance.
    val repo = remember { CatalogueRepository() }
    var dj by remember { mutableStateOf<DJItem?>(null) }
    var allMovies by remember { mutableStateOf<List<MovieItem>>(emptyList()) }
    var filteredMovies by remember { mutableStateOf<List<MovieItem>>(emptyList()) }
    var selectedFilter by remember { mutableStateOf("All Movies") }

    // Keyed on the id, so this runs again only when a different DJ is opened. If no DJ matches,
    // the first listed DJ is shown instead, and it stays null only when that list is empty. The
    // movies are still fetched with the requested id, not with the id of the fallback DJ.
    LaunchedEffect(djId) {
        dj = CatalogueRepository.DJS.find { it.id == djId } ?: CatalogueRepository.DJS.firstOrNull()
        allMovies = repo.getMoviesByDJ(djId)
        // Shows the unfiltered list at once. Because allMovies has just changed, the effect below
        // also runs again and applies whatever filter is selected.
        filteredMovies = allMovies
    }

    // "Latest" compares years as Strings, so the order is textual: "2021" sorts above "2019", and
    // only the top 20 are kept. Any filter name not matched here, including "All Movies", shows
    // the full list.
    LaunchedEffect(selectedFilter, allMovies) {
        filteredMovies = when (selectedFilter) {
            "Series" -> allMovies.filter { it.isSeries }
            "Latest" -> allMovies.sortedByDescending { it.year }.take(20)
            else -> allMovies
        }
    }

    // Reads the DJ state once into a plain local, so the rest of this composition sees a single
    // value that Kotlin can smart-cast.
    val djInfo = dj
    // The bio is chosen by the requested id, so a fallback DJ is paired with the generic bio and
    // not with its own.
    val bio = djBioFor(djId)
    val accentColor = when(djInfo?.badgeColor) {
        "purple" -> flickaPurple; "red" -> flickaRed; "blue" -> flickaBlue; "green" -> flickaGreen; else -> flickaGold
    }

    Box(modifier = Modifier.fillMaxSize().background(flickaDark)) {
        LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 32.dp)) {
            // Profile header and stats
            item {
                Column {
                    DJProfileHeader(
                        dj = djInfo,
                        onBack = onBack
                    )
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 14.dp),
                        horizontalArrangement = Arrangement.SpaceEvenly
                    ) {
                        // Missing values show as "0" and "KES 0" while the DJ is still null. The
                        // movie count comes from the full list and does not change when a filter
                        // is applied.
                        DJStatChip(Icons.Filled.PlayCircle, djInfo?.views ?: "0", "Views")
                        // A 1 dp wide, 36 dp tall Divider acts as a vertical rule between the
                        // chips.
                        Divider(modifier = Modifier.height(36.dp).width(1.dp), color = flickaCardBorder)
                        DJStatChip(Icons.Filled.AttachMoney, "KES ${djInfo?.revenueKes ?: 0}", "Earnings")
                        Divider(modifier = Modifier.height(36.dp).width(1.dp), color = flickaCardBorder)
                        DJStatChip(Icons.Filled.Movie, "${allMovies.size}", "Movies")
                    }
                }
            }

            // Bio
            item {
                Text(
                    text = bio,
                    style = MaterialTheme.typography.bodySmall,
                    color = textSecondary,
                    lineHeight = 19.sp,
                    modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp)
                )
            }

            // Filter chips
            item {
                // Writing selectedFilter here is what starts the filtering effect above.
                FilterChips(
                    filters = listOf("All Movies", "Series", "Latest"),
                    selectedFilter = selectedFilter,
                    onFilterSelected = { selectedFilter = it }
                )
            }

            // Movies grid
            if (filteredMovies.isEmpty()) {
                item {
                    NoMoviesMessage()
                }
            } else {
                // chunked(3) builds rows of up to three cards, each a third of the width; a short
                // last row keeps the empty thirds as spacers.
                items(filteredMovies.chunked(3)) { rowItems ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Start
                    ) {
                        // Each card takes weight 1f, so a full row splits the width into three
                        // equal parts.
                        rowItems.forEach { movie ->
                            DJMovieCard(movie, onSelectMovie, Modifier.weight(1f))
                        }
                        repeat(3 - rowItems.size) { Spacer(Modifier.weight(1f)) }
                    }
                }
            }
        }
    }
}

/**
 * Stacks the value in gold above a smaller label. The icon parameter is not drawn.
 */
@Composable
private fun DJStatChip(icon: ImageVector, value: String, label: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Black, color = flickaGold)
        Text(label, style = MaterialTheme.typography.bodySmall, color = textSecondary, fontSize = 11.sp)
    }
}

/**
 * The whole card is clickable and reports the movie id together with its series flag, so the
 * caller can tell films from series.
 */
@Composable
private fun DJMovieCard(item: MovieItem, onSelectMovie: (String, Boolean) -> Unit, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier.clickable { onSelectMovie(item.id, item.isSeries) },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The aspect ratio is width over height, so 0.6666667 gives a 2:3 poster. The box is
        // clipped before the background and border are drawn, and the same 10 dp shape is used for
        // both, so the corners line up.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(0.6666667f)
                .clip(RoundedCornerShape(10.dp))
                .background(flickaCard)
                .border(1.dp, flickaCardBorder, RoundedCornerShape(10.dp)),
            contentAlignment = Alignment.TopStart
        ) {
            // The poster path goes through formatPosterUrl before loading. Crop fills the 2:3 box
            // even when the image has a different shape.
            AsyncImage(
                model = formatPosterUrl(item.posterPath),
                contentDescription = item.title,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
            // Gradient overlay
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        Brush.verticalGradient(
                            colors = listOf(Color.Transparent, flickaDark.copy(alpha = 0.6f))
                        )
                    )
            )
            // Price badge
            Box(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(5.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(flickaDark.copy(alpha = 0.85f))
                    .border(0.5.dp, flickaGold, RoundedCornerShape(4.dp))
                    .padding(horizontal = 5.dp, vertical = 2.dp)
            ) {
                // Series always show the fixed text "5 Eps". Films show their KES price.
                Text(
                    if (item.isSeries) "5 Eps" else "KES ${item.priceKes}",
                    fontSize = 8.sp,
                    color = flickaGold,
                    fontWeight = FontWeight.Bold
                )
            }
        }
        Spacer(modifier = Modifier.height(5.dp))
        // The title is limited to one line and ends in an ellipsis, so every card in a row keeps
        // the same height.
        Text(item.title, style = MaterialTheme.typography.bodySmall, color = textPrimary, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(item.year, style = MaterialTheme.typography.bodySmall, color = textTertiary, fontSize = 10.sp)
    }
}

/**
 * Maps known DJ ids to fixed bio text. Any other id, including an empty one, gets the generic bio
 * in the else branch.
 */
private fun djBioFor(djId: String): String = when (djId) {
    "dj-fly" -> "DJ Fly is the adrenaline king of the Flicka platform. Car chases, heists, and high-speed sequences are his playground, and his sharp commentary never misses a beat."
    "dj-sky" -> "DJ Sky brings war films and high-altitude action to life with his signature authoritative voice. His military-style commentary is both cinematic and deeply entertaining."
    "dj-dhave" -> "DJ Dhave owns the martial arts and kung fu genre like no one else. His energetic commentary perfectly matches the rhythm of every fight scene and high-octane sequence."
    "dj-lenny" -> "DJ Lenny is the master of psychological thrillers and crime dramas. His calm yet gripping narration style adds a whole new layer of suspense to every scene."
    "dj-smith" -> "DJ Smith brings explosive energy to every movie he touches. Known for his deep voice and pin-point timing, he specializes in action blockbusters and crime dramas that keep fans on the edge of their seats."
    "dj-jemedy" -> "DJ Jemedy is a classic street dubbing pioneer whose drama translations defined a generation. His warm, relatable voice makes every story feel like it's happening right next door."
    "dj-bismuth" -> "DJ Bismuth is the go-to DJ for epic long-running series and fantasy sagas. His patient storytelling across many episodes has earned him a loyal binge-watching fanbase."
    "dj-afro" -> "DJ Afro is the undisputed Godfather of Kenyan street commentary. With over a decade of translating Hollywood blockbusters into raw, hilarious Sheng narratives, he has built a cult following that spans every corner of Kenya."
    "dj-migo" -> "DJ Migo delivers fast-paced urban Sheng commentary laced with wit and street flavor. His comedy translations are legendary across Nairobi estates and beyond."
    "dj-star" -> "DJ Star explores the realms of sci-fi, superheroes, and fantasy with vivid narration that makes every CGI spectacle feel grounded and real to Kenyan audiences."
    else -> "One of Kenya's top DJ translators, bringing Hollywood movies to life with authentic street commentary and unmatched energy."
}
