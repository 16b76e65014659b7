/*
 * Builds a Compose screen with a fixed list of notification rows and a list of upcoming-movie
 * cards made from the first eight DJ movies that CatalogueRepository returns. ComingSoonScreen
 * loads the movies once inside a LaunchedEffect. It wraps each one in a ComingSoonItem, adding a
 * release label, synopsis and genre list chosen by list position. Reminder toggles are kept as a
 * remembered set of stream ids. ComingSoonCard draws one item from that item, a reminded flag and
 * two callbacks, and holds no state of its own. Poster taps pass the movie's stream id and series
 * flag to onSelectMovie, and the bottom bar passes routes to onNavigate.
 */
package buzz.flicka.app.ui.comingsoon

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.NotificationsNone
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import buzz.flicka.app.data.catalogue.CatalogueRepository
import buzz.flicka.app.data.model.MovieItem
import buzz.flicka.app.ui.common.ExpandableText
import buzz.flicka.app.ui.common.formatPosterUrl
import buzz.flicka.app.ui.navigation.FlickaBottomBar
import buzz.flicka.app.ui.navigation.Screen
import buzz.flicka.app.ui.theme.dividerDark
import buzz.flicka.app.ui.theme.flickaCard
import buzz.flicka.app.ui.theme.flickaDark
import buzz.flicka.app.ui.theme.flickaGold
import buzz.flicka.app.ui.theme.flickaRed
import buzz.flicka.app.ui.theme.textPrimary
import buzz.flicka.app.ui.theme.textSecondary
import coil.compose.AsyncImage

/**
 * Owns all of the screen's state. Both lists start empty and are filled once per entry into
 * composition, so the first frames show only the section headers and the notification rows.
 */
@Composable
fun ComingSoonScreen(
    onSelectMovie: (String, Boolean) -> Unit,
    onNavigate: (String) -> Unit
) {
    // Wrapped in remember so recompositions reuse one repository instead of building a new one
    // each time.
    val repository = remember { CatalogueRepository() }
    // Holds the whole fetch result, but only its first eight entries reach the UI.
    var allMovies by remember { mutableStateOf<List<MovieItem>>(emptyList()) }
    // Each toggle assigns a new immutable set rather than changing the old one, so the state
    // object sees a new value and recomposes. Because it is only remembered, the set is lost when
    // the screen leaves composition.
    var remindedIds by remember { mutableStateOf(setOf<String>()) }

    // Static notification entries (title to subtitle)
    val notifications = remember {
        // Fixed title-to-subtitle pairs that are destructured in the list below. Nothing fetched
        // changes them.
        listOf(
            "New Arrival · DJ Afro Edition" to "Now Streaming",
            "New Arrival · DJ Smith Blockbuster" to "Now Streaming"
        )
    }

    // Release labels for the first eight movies, by index
    val releaseLabels = listOf(
        "November 7", "November 14", "November 21", "December 5",
        "December 12", "December 19", "January 3", "January 10"
    )

    // Genre sets for the first eight movies, by index
    val genreVariants = listOf(
        listOf("Street", "Action", "Comedy"),
        listOf("Drama", "Thriller", "Crime"),
        listOf("Martial Arts", "Action", "Adventure"),
        listOf("Romance", "Street", "Drama"),
        listOf("Sci-Fi", "Action", "Futuristic"),
        listOf("Horror", "Street", "Mystery"),
        listOf("War", "Action", "Epic"),
        listOf("Crime", "Suspense", "Urban")
    )

    // Derived from allMovies inside the effect below. It stays empty until that effect finishes.
    var comingSoonItems by remember { mutableStateOf<List<ComingSoonItem>>(emptyList()) }

    // The Unit key makes the block run once when the screen enters composition and not on later
    // recompositions.
    LaunchedEffect(Unit) {
        // Both lists are assigned only after this call returns. For example, with five movies only
        // indices 0 to 4 get labels and genres, and with twelve movies the last four are dropped.
        // The third movie (index 2) gets "Coming November 21" and Martial Arts, Action, Adventure.
        // A null djName makes the synopsis credit "DJ Afro".
        allMovies = repository.getLatestDJMovies()
        // Take the first 8 DJ movies and attach generated metadata
        comingSoonItems = allMovies.take(8).mapIndexed { index, movie ->
            ComingSoonItem(
                movie = movie,
                releaseLabel = "Coming ${releaseLabels.getOrElse(index) { "December 2025" }}",
                synopsis = "A brand-new Kenyan DJ street blockbuster presented by ${movie.djName ?: "DJ Afro"}. " +
                        "Full commentary, action and street culture in one explosive package.",
                genres = genreVariants.getOrElse(index) { listOf("Action", "Street") }
            )
        }
    }

    // The bottom bar is given Screen.ComingSoon.route so it marks this tab as current. The
    // scaffold's padding is applied to the list so the last cards are not hidden under the bar.
    Scaffold(
        containerColor = flickaDark,
        bottomBar = {
            FlickaBottomBar(
                currentRoute = Screen.ComingSoon.route,
                onNavigate = onNavigate
            )
        }
    ) { padding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
        ) {
            // ── Your Notification ──
            item {
                // A header item placed inside the lazy list, so it scrolls away together with the
                // rows beneath it.
                Text(
                    "🔔 Your Notification",
                    style = MaterialTheme.typography.titleLarge,
                    color = flickaGold,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(horizontal = 20.dp, vertical = 16.dp)
                )
            }

            // Each Pair is split into a title and a subtitle for the two text lines of the row.
            items(notifications) { notification ->
                val (title, subtitle) = notification
                // Modifier order matters here. The border is drawn first, then clip and background
                // give a rounded fill inside it, and the final padding spaces the content from the
                // card edge.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 6.dp)
                        .border(
                            width = 0.5.dp,
                            color = Color(0xFF2a2a2a),
                            shape = RoundedCornerShape(10.dp)
                        )
                        .clip(RoundedCornerShape(10.dp))
                        .background(flickaCard)
                        .padding(14.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // A 40dp circle holding a red background at 15% alpha, with the full-strength
                    // red icon centred on top.
                    Box(
                        modifier = Modifier
                            .size(40.dp)
                            .clip(CircleShape)
                            .background(flickaRed.copy(alpha = 0.15f)),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            Icons.Filled.Notifications,
                            contentDescription = null,
                            tint = flickaRed,
                            modifier = Modifier.size(20.dp)
                        )
                    }
                    // Separates the round icon from the text column.
                    Spacer(Modifier.width(12.dp))
                    Column {
                        Text(title, color = textPrimary, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold)
                        Text(subtitle, color = textSecondary, style = MaterialTheme.typography.labelSmall)
                    }
                }
            }

            // ── More at Flicka ──
            item {
                // Second header, which also scrolls with the list. The movie cards follow directly
                // below it.
                Text(
                    "🎬 More at Flicka",
                    style = MaterialTheme.typography.titleLarge,
                    color = flickaGold,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(horizontal = 20.dp, vertical = 16.dp)
                )
            }

            // Rows are given no key, but reminder state is looked up by streamId. A toggle
            // therefore follows the movie, not its position. Two items that share a streamId would
            // show and change the same toggle.
            items(comingSoonItems) { item ->
                val isReminded = remindedIds.contains(item.movie.streamId)

                // onRemind uses the isReminded value captured at this composition: it removes the
                // id if present and adds it otherwise. The new set then recomposes the card with
                // the flipped flag.
                ComingSoonCard(
                    item = item,
                    isReminded = isReminded,
                    onRemind = {
                        remindedIds = if (isReminded) remindedIds - item.movie.streamId
                        else remindedIds + item.movie.streamId
                    },
                    onOpen = {
                        onSelectMovie(item.movie.streamId, item.movie.isSeries)
                    }
                )
            }

            // Bottom spacing after the last card, inside the scaffold's padding.
            item { Spacer(Modifier.height(20.dp)) }
        }
    }
}

/**
 * Stateless card. Every visual difference between the reminded and normal states comes from the
 * isReminded parameter, and each click goes straight to the callbacks the screen passes in.
 */
@Composable
private fun ComingSoonCard(
    item: ComingSoonItem,
    isReminded: Boolean,
    onRemind: () -> Unit,
    onOpen: () -> Unit
) {
    // Stacks, from top to bottom: poster, action row, release label, title, synopsis, genres and
    // divider. The 8dp bottom padding plus the trailing divider set off one card from the next.
    Column(modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp)) {

        // ── Poster ──
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(220.dp)
                .background(flickaCard)
                .clickable(onClick = onOpen)
        ) {
            // Uses backdropPath when it is non-null and posterPath otherwise, then passes the
            // result through formatPosterUrl. Crop fills the full 220dp box, trimming the image
            // rather than letterboxing it.
            AsyncImage(
                model = formatPosterUrl(item.movie.backdropPath ?: item.movie.posterPath),
                contentDescription = item.movie.title,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )

            // Sharp bottom gradient
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        Brush.verticalGradient(
                            colors = listOf(
                                Color.Transparent,
                                Color.Transparent,
                                flickaDark.copy(alpha = 0.6f),
                                flickaDark
                            )
                        )
                    )
            )

            // DJ badge bottom left
            Box(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(12.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(flickaDark.copy(alpha = 0.85f))
                    .border(0.5.dp, flickaGold, RoundedCornerShape(4.dp))
                    .padding(horizontal = 8.dp, vertical = 3.dp)
            ) {
                // Uses the same "DJ Afro" fallback as the synopsis, so the badge and the text
                // agree when djName is null.
                Text(
                    item.movie.djName ?: "DJ Afro",
                    color = flickaGold,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }

        // ── Remind icon + Share ──
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The clip comes before clickable so the press ripple stays inside the rounded 8dp
            // shape.
            Column(
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .clickable(onClick = onRemind)
                    .padding(horizontal = 12.dp, vertical = 4.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The filled red icon marks a reminded movie, and the outlined grey icon marks one
                // that is not reminded.
                Icon(
                    if (isReminded) Icons.Filled.Notifications else Icons.Filled.NotificationsNone,
                    "Remind Me",
                    tint = if (isReminded) flickaRed else textSecondary,
                    modifier = Modifier.size(24.dp)
                )
                Spacer(Modifier.height(3.dp))
                // The label switches text, colour and weight together with the icon, so every part
                // of the control reflects the same flag.
                Text(
                    if (isReminded) "Reminded" else "Remind Me",
                    color = if (isReminded) flickaRed else textSecondary,
                    fontWeight = if (isReminded) FontWeight.Bold else FontWeight.Normal,
                    style = MaterialTheme.typography.labelSmall
                )
            }

            // Gap between the remind control and the share control, which are both pushed to the
            // right by Arrangement.End.
            Spacer(Modifier.width(8.dp))

            Column(
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .clickable { }
                    .padding(horizontal = 12.dp, vertical = 4.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Icon(Icons.Filled.Share, "Share", tint = textSecondary, modifier = Modifier.size(24.dp))
                Spacer(Modifier.height(3.dp))
                Text("Share", color = textSecondary, style = MaterialTheme.typography.labelSmall)
            }
        }

        // ── Release date label ABOVE title ──
        Text(
            item.releaseLabel,
            color = flickaGold,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(horizontal = 16.dp)
        )

        Spacer(Modifier.height(4.dp))

        // ── Movie Title ──
        Text(
            item.movie.title,
            color = textPrimary,
            style = MaterialTheme.typography.titleLarge,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(horizontal = 16.dp)
        )

        // Space between the title and the synopsis.
        Spacer(Modifier.height(8.dp))

        // ── Expandable synopsis ──
        Box(modifier = Modifier.padding(horizontal = 16.dp)) {
            // Collapsed to three lines at 13sp. Expanding and collapsing are handled entirely
            // inside ExpandableText.
            ExpandableText(
                text = item.synopsis,
                maxLines = 3,
                color = textSecondary,
                fontSize = 13
            )
        }

        // Space between the synopsis and the genre pills.
        Spacer(Modifier.height(12.dp))

        // ── Genre pills ──
        LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Genre pills scroll sideways in their own LazyRow. The horizontal content padding
            // lines the first pill up with the 16dp text inset above.
            items(item.genres) { genre ->
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(4.dp))
                        .background(flickaCard)
                        .padding(horizontal = 10.dp, vertical = 5.dp)
                ) {
                    Text(genre, color = textSecondary, style = MaterialTheme.typography.labelSmall)
                }
            }
        }

        // Space between the genre pills and the divider below.
        Spacer(Modifier.height(20.dp))
        // A full-width line that closes each card, so neighbouring cards in the list read as
        // separate entries.
        HorizontalDivider(modifier = Modifier.fillMaxWidth(), thickness = 1.dp, color = dividerDark)
    }
}
