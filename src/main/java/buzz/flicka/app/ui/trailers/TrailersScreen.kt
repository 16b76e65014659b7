/*
 * Keeps the screen's trailer list, loading flag, chosen genre and playing trailer in remembered
 * state. It fills the list once on entry through loadTrailers. On every recomposition it derives
 * the genre chips and the filtered list from that state. A player and title bar appear above the
 * chips whenever a trailer is set to play. Grid items and chips get the shared state through
 * TrailerGridItem and GenreChipItem, and those change it.
 */
package buzz.flicka.app.ui.trailers

import android.net.Uri
import android.widget.VideoView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import buzz.flicka.app.data.catalogue.CatalogueRepository
import buzz.flicka.app.data.model.TrailerItem
import buzz.flicka.app.ui.common.formatPosterUrl
import buzz.flicka.app.ui.navigation.FlickaBottomBar
import buzz.flicka.app.ui.navigation.Screen
import buzz.flicka.app.ui.theme.FlickaCardDark
import buzz.flicka.app.ui.theme.NetflixRed
import buzz.flicka.app.ui.theme.TextPrimary
import buzz.flicka.app.ui.theme.TextSecondary
import buzz.flicka.app.ui.theme.scaffoldBackground
import coil.compose.AsyncImage

/** Trailers from trailers.json and the live endpoint, narrowed by genre; a tapped trailer plays in place. */
@Composable
fun TrailersScreen(onBack: () -> Unit, onNavigate: (String) -> Unit, onDetails: (String, Boolean) -> Unit) {
    // Remembered, so recompositions reuse one repository. Each new entry into composition creates
    // a new one.
    val repository = remember { CatalogueRepository() }
    val trailers = remember { mutableStateOf<List<TrailerItem>>(emptyList()) }
    val isLoading = remember { mutableStateOf(true) }
    val selectedGenre = remember { mutableStateOf("All") }
    val playingTrailer = remember { mutableStateOf<TrailerItem?>(null) }
    // Keyed on Unit, so the load runs once per entry into composition. loadTrailers is handed the
    // list and loading states to update.
    LaunchedEffect(Unit) { loadTrailers(repository, trailers, isLoading) }
    // "All" always comes first, and distinct keeps first-seen order. For example, genres Drama,
    // Comedy, Drama give the chips All, Drama, Comedy.
    val genres = listOf("All") + trailers.value.map { it.genre }.distinct()
    // Recomputed from current state on each recomposition. With "All" chosen, every trailer is
    // shown.
    val shown = trailers.value.filter { selectedGenre.value == "All" || it.genre == selectedGenre.value }
    Scaffold(
        bottomBar = { FlickaBottomBar(currentRoute = Screen.Trailers.route, onNavigate = onNavigate) },
        containerColor = scaffoldBackground
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = TextPrimary) }
                Text("Trailers", color = TextPrimary, style = MaterialTheme.typography.titleLarge)
            }
            // The player is composed only while a trailer is set. Its update block sets that
            // trailer's URI and calls start, so picking another trailer plays the new video.
            playingTrailer.value?.let { trailer ->
                AndroidView(
                    factory = { VideoView(it) },
                    update = { it.setVideoURI(Uri.parse(trailer.videoUrl)); it.start() },
                    modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f).background(FlickaCardDark)
                )
                Row(modifier = Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(trailer.title, color = TextPrimary, modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // Hands the trailer's id and false to onDetails. The playing trailer is not
                    // cleared here.
                    TextButton(onClick = { onDetails(trailer.id, false) }) { Text("View Details", color = NetflixRed) }
                }
            }
            LazyRow(contentPadding = PaddingValues(12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each chip is built by GenreChipItem from the whole genre list and its index,
                // with selectedGenre to read and change.
                items(genres.size) { GenreChipItem(genres, selectedGenre)(this, it) }
            }
            // The message shows only while loading with nothing to show. Once any trailers match,
            // it disappears even if loading goes on. After a load that ends empty, no text is
            // shown.
            if (isLoading.value && shown.isEmpty()) Text("Loading trailers…", color = TextSecondary, modifier = Modifier.padding(16.dp))
            LazyVerticalGrid(
                columns = GridCells.Fixed(2),
                contentPadding = PaddingValues(12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Each cell indexes into the filtered list. It gets playingTrailer, which a tap
                // sets to start the player above.
                items(shown.size) { TrailerGridItem(shown, playingTrailer)(this, it) }
            }
        }
    }
}

/** One trailer: its thumbnail, title and DJ; a tap hands it to onClick. */
@Composable
fun TrailerCard(trailer: TrailerItem, onClick: (TrailerItem) -> Unit) {
    // The clip comes before the background and clickable, so the card colour and the touch area
    // both follow the rounded corners.
    Column(modifier = Modifier.clip(RoundedCornerShape(8.dp)).background(FlickaCardDark).clickable { onClick(trailer) }) {
        Box(modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f)) {
            // The thumbnail URL passes through formatPosterUrl before loading. Crop fills the 16:9
            // box, cutting the edges off thumbnails of other shapes.
            AsyncImage(model = formatPosterUrl(trailer.thumbUrl), contentDescription = trailer.title, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
        }
        Text(trailer.title, color = TextPrimary, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp))
        // The bottom padding on the DJ line closes off the card.
        Text(trailer.dj, color = TextSecondary, style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(start = 8.dp, end = 8.dp, bottom = 6.dp))
    }
}
