/*
 * Shows a signed-in user's saved titles and in-progress titles under two tabs, or a sign-in prompt
 * when no user can be found. WatchlistScreen owns all the state. It collects the watchlist id flow
 * from CatalogueRepository, and a LaunchedEffect keyed on those ids, the login state and the user
 * id reloads both lists, raising a loading flag that swaps the tab content for placeholder
 * skeletons. The poster and progress cards hold no state of their own; they get an item plus
 * callbacks. The screen alone remembers which poster is marked for removal and passes that back
 * down as isRemoving. A removal calls the repository and also filters the local list at once, so
 * the grid updates before any reload.
 */
package buzz.flicka.app.ui.watchlist

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.BookmarkBorder
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Login
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.PlayCircleOutline
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import buzz.flicka.app.core.auth.AuthRepository
import buzz.flicka.app.core.auth.UserSession
import buzz.flicka.app.data.catalogue.CatalogueRepository
import buzz.flicka.app.data.model.MovieItem
import buzz.flicka.app.data.model.WatchProgressItem
import buzz.flicka.app.ui.common.formatPosterUrl
import buzz.flicka.app.ui.navigation.FlickaBottomBar
import buzz.flicka.app.ui.navigation.Screen
import buzz.flicka.app.ui.theme.FlickaCard
import buzz.flicka.app.ui.theme.FlickaCardBorder
import buzz.flicka.app.ui.theme.FlickaDark
import buzz.flicka.app.ui.theme.FlickaGold
import buzz.flicka.app.ui.theme.FlickaRed
import buzz.flicka.app.ui.theme.FlickaSurface
import buzz.flicka.app.ui.theme.TextPrimary
import buzz.flicka.app.ui.theme.TextSecondary
import buzz.flicka.app.ui.theme.TextTertiary
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore

// ─────────────────────────────────────────────────────────────
// Watchlist / Continue Watching screen
// Two tabs: Watchlist (grid) | Continue Watching (list + progress)
// ─────────────────────────────────────────────────────────────

@Composable
fun WatchlistScreen(
    onSelectMovie: (movieId: String, isSeries: Boolean) -> Unit,
    onNavigate: (String) -> Unit,
    onBack: () -> Unit = {}
) {
    // Remembered so the same repository instance survives recomposition; the watchlist flow
    // collected below and the loads in the LaunchedEffect both go through this one object.
    val repo = remember { CatalogueRepository() }
    val authRepo = remember { AuthRepository() }
    val auth = remember { FirebaseAuth.getInstance() }
    val db = remember { FirebaseFirestore.getInstance() }

    // Session user first, then the cached one, then Firebase directly
    val sessionUser by UserSession.currentUserFlow.collectAsState()
    // A null from the flow falls through to the next source, so logged is true when any one of the
    // three holds a user; only the flow value is collected as Compose state here.
    val user = sessionUser ?: UserSession.currentUser ?: FirebaseAuth.getInstance().currentUser
    // Drives three things: the count badge, the choice between the tab section and
    // NotLoggedInState, and one of the reload keys below.
    val logged = user != null

    // Tab: 0 = Watchlist, 1 = Continue Watching
    var selectedTab by remember { mutableIntStateOf(0) }

    // Watchlist: collect reactively from the repository flow
    val ids by repo.watchlistFlow.collectAsState(repo.watchlistIds)
    // Local copy of the loaded watchlist; removal edits it directly instead of waiting for the
    // next load.
    var items by remember { mutableStateOf<List<MovieItem>>(emptyList()) }
    var continueItems by remember { mutableStateOf<List<WatchProgressItem>>(emptyList()) }
    // Starts true so the first frames show skeletons, not the empty-state message, before the
    // first load returns.
    var loading by remember { mutableStateOf(true) }
    // Id of the single poster currently showing the remove overlay, or null for none; being one
    // value, marking a second poster unmarks the first.
    var removingItemId by remember { mutableStateOf<String?>(null) }

    // Reload both lists when ids, login state or user change
    LaunchedEffect(ids, logged, user?.uid) {
        // When any key changes, Compose cancels the running block and starts a new one, and the
        // new run raises loading again. Both loads run one after the other, so both tabs keep
        // their skeletons until the second call returns. Until each assignment lands, the lists
        // keep their previous contents.
        loading = true
        items = repo.getWatchlistMovies()
        continueItems = repo.getContinueWatching()
        loading = false
    }

    // The header applies statusBarsPadding itself, so only the Scaffold's bottom padding, the room
    // taken by the bottom bar, is applied to the column.
    Scaffold(
        containerColor = FlickaDark,
        bottomBar = { FlickaBottomBar(currentRoute = Screen.MyFlicka.route, onNavigate = onNavigate) }
    ) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .background(FlickaDark)
                .padding(bottom = padding.calculateBottomPadding())
        ) {
            // ── Header ──
            Row(
                Modifier
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .padding(horizontal = 8.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // onBack defaults to an empty lambda, so this button does nothing unless the
                // caller supplies a handler.
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = TextPrimary)
                }
                // weight(1f) takes all width the icon and badge leave, which pushes the badge to
                // the right edge.
                Text(
                    "My List",
                    style = MaterialTheme.typography.headlineMedium,
                    fontWeight = FontWeight.Black,
                    color = TextPrimary,
                    modifier = Modifier.weight(1f).padding(start = 4.dp)
                )
                // Counts the local items list, so the number drops at once when a poster is
                // removed. During a reload it still shows the old count, because items keeps its
                // previous value until the new list is assigned.
                if (logged && items.isNotEmpty()) {
                    Box(
                        Modifier
                            .clip(RoundedCornerShape(20.dp))
                            .background(FlickaRed)
                            .padding(horizontal = 10.dp, vertical = 4.dp),
                        contentAlignment = Alignment.TopStart
                    ) {
                        Text(
                            "${items.size}",
                            color = Color.White,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }

            // The tab row and content are replaced entirely here; selectedTab stays remembered, so
            // a later sign-in returns to the same tab.
            if (!logged) {
                // NOT LOGGED IN STATE
                NotLoggedInState(onNavigate)
            } else {
                // ── Tabs ──
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 6.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(FlickaCard)
                        .padding(4.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // Each title's index is the tab value: 0 is Watchlist and 1 is Continue
                    // Watching. The order of this list must match the selectedTab == 0 check
                    // further down.
                    listOf("Watchlist", "Continue Watching").forEachIndexed { index, title ->
                        val isActive = selectedTab == index
                        // Every tab gets weight(1f) so the two split the row evenly. The inactive
                        // tab still draws a 1dp border, only transparent, so both tabs keep the
                        // same size when the active one changes.
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .clip(RoundedCornerShape(10.dp))
                                .background(
                                    if (isActive) FlickaRed.copy(alpha = 0.18f)
                                    else Color.Transparent
                                )
                                .border(
                                    1.dp,
                                    if (isActive) FlickaRed.copy(alpha = 0.55f) else Color.Transparent,
                                    RoundedCornerShape(10.dp)
                                )
                                .clickable { selectedTab = index }
                                .padding(vertical = 10.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                title,
                                color = if (isActive) TextPrimary else TextSecondary,
                                fontWeight = if (isActive) FontWeight.Bold else FontWeight.Normal,
                                style = MaterialTheme.typography.labelLarge
                            )
                        }
                    }
                }
                Spacer(Modifier.height(6.dp))

                // ── Content ──
                if (selectedTab == 0) {
                    // WATCHLIST TAB
                    when {
                        // loading is checked before emptiness, so an empty list during a reload
                        // shows skeletons rather than the empty message.
                        loading -> WatchlistShimmer()
                        items.isEmpty() -> WatchlistEmpty()
                        else -> LazyVerticalGrid(
                            columns = GridCells.Fixed(3),
                            modifier = Modifier.fillMaxSize(),
                            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                            horizontalArrangement = Arrangement.spacedBy(6.dp)
                        ) {
                            // Keying by id ties each card's slot to its movie across removals. Ids
                            // must be unique within the list, since lazy layouts reject duplicate
                            // keys. In onRemove, filtering the local list drops the card at once.
                            // If toggleWatchlist changes watchlistFlow, the new ids also trigger a
                            // full reload through the LaunchedEffect.
                            items(items, key = { it.id }) { item ->
                                WatchlistPosterCard(
                                    item = item,
                                    isRemoving = removingItemId == item.id,
                                    onLongPress = { removingItemId = item.id },
                                    onRemove = {
                                        repo.toggleWatchlist(item.id)
                                        items = items.filter { it.id != item.id }
                                        removingItemId = null
                                    },
                                    onDismissRemove = { removingItemId = null },
                                    onClick = { onSelectMovie(item.id, item.isSeries) }
                                )
                            }
                            // The spacer spans all three columns, so it adds one full-width 20dp
                            // row of room under the last posters.
                            item(span = { GridItemSpan(maxLineSpan) }) {
                                Spacer(Modifier.height(20.dp))
                            }
                        }
                    }
                } else {
                    // CONTINUE WATCHING TAB
                    when {
                        // Same ordering as the watchlist tab: skeletons win over the empty message
                        // while loading.
                        loading -> ContinueWatchingShimmer()
                        continueItems.isEmpty() -> ContinueWatchingEmpty()
                        else -> LazyColumn(
                            modifier = Modifier.fillMaxSize(),
                            contentPadding = PaddingValues(horizontal = 14.dp, vertical = 8.dp),
                            verticalArrangement = Arrangement.spacedBy(12.dp)
                        ) {
                            // Keyed by contentId, which therefore must be unique within
                            // continueItems.
                            items(continueItems, key = { it.contentId }) { item ->
                                ContinueWatchingCard(
                                    item = item,
                                    onClick = { onSelectMovie(item.contentId, item.isSeries) }
                                )
                            }
                            // Trailing spacer gives 24dp of room below the last card.
                            item { Spacer(Modifier.height(24.dp)) }
                        }
                    }
                }
            }
        }
    }
}

// ─────────────────────────────────────────────────────────────
// Watchlist poster card with long-press remove
// ─────────────────────────────────────────────────────────────

@Composable
internal fun WatchlistPosterCard(
    item: MovieItem,
    isRemoving: Boolean,
    onLongPress: () -> Unit,
    onRemove: () -> Unit,
    onDismissRemove: () -> Unit,
    onClick: () -> Unit
) {
    // The height is derived from the width at a 2:3 ratio. For example, on a 360dp-wide grid,
    // subtract 24dp of horizontal padding and 12dp of spacing to get 324dp, so each of the three
    // columns is 108dp wide and 162dp tall.
    Box(
        Modifier
            .fillMaxWidth()
            .aspectRatio(2f / 3f)
            .clip(RoundedCornerShape(8.dp))
            .background(FlickaCard)
            .border(1.dp, if (isRemoving) FlickaRed.copy(alpha = 0.6f) else FlickaCardBorder, RoundedCornerShape(8.dp))
            .pointerInput(isRemoving) {
                // A long press marks this card through onLongPress. The parent then passes
                // `isRemoving` = true, which draws the red border and the overlay, and restarts
                // this block so that a tap reads the new value.
                detectTapGestures(
                    onLongPress = { onLongPress() },
                    onTap = {
                        if (isRemoving) {
                            // A tap on a marked card only clears the mark, so the user can back
                            // out without removing or opening the title.
                            onDismissRemove()
                        } else {
                            // Only an unmarked card opens the title on tap.
                            onClick()
                        }
                    }
                )
            },
        contentAlignment = Alignment.TopStart
    ) {
        // Crop fills the whole 2:3 card and trims whatever part of the image does not match that
        // ratio.
        AsyncImage(
            model = formatPosterUrl(item.posterPath),
            contentDescription = item.title,
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxSize()
        )

        // Series badge
        if (item.isSeries) {
            // Drawn after the image, so it sits on top of the poster in the top-left corner.
            Box(
                Modifier
                    .align(Alignment.TopStart)
                    .padding(3.dp)
                    .clip(RoundedCornerShape(3.dp))
                    .background(FlickaRed)
                    .padding(horizontal = 3.dp, vertical = 1.dp),
                contentAlignment = Alignment.TopStart
            ) {
                Text("S", color = Color.White, fontSize = 7.sp, fontWeight = FontWeight.Black)
            }
        }

        // Remove button (always visible)
        Box(
            Modifier
                .align(Alignment.TopEnd)
                .padding(4.dp)
                .size(22.dp)
                .clip(RoundedCornerShape(11.dp))
                .background(if (isRemoving) FlickaRed else FlickaDark.copy(alpha = 0.7f))
                .clickable { onRemove() },
            contentAlignment = Alignment.Center
        ) {
            // The surrounding circle's clickable calls onRemove directly, so a single tap removes
            // the title without the long-press step. While the card is marked, the circle turns
            // solid red; otherwise it is a translucent dark disc.
            Icon(
                Icons.Default.Close,
                "Remove from list",
                Modifier.size(12.dp),
                tint = Color.White
            )
        }

        // Long-press confirm overlay
        if (isRemoving) {
            // Drawn last in the Box, so this dimming layer lies over both the poster and the close
            // circle while the card is marked.
            Box(
                Modifier.fillMaxSize().background(FlickaDark.copy(alpha = 0.55f)),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    "Remove?",
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
    }
}

// ─────────────────────────────────────────────────────────────
// Continue Watching card
// Thumbnail with progress bar + resume button
// ─────────────────────────────────────────────────────────────

@Composable
internal fun ContinueWatchingCard(item: WatchProgressItem, onClick: () -> Unit) {
    // Unlike the poster card, this card keeps no remove state; it only shows one progress entry
    // and offers a resume action.
    Box(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(FlickaCard)
            .border(1.dp, FlickaCardBorder, RoundedCornerShape(12.dp)),
        contentAlignment = Alignment.TopStart
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // Thumbnail with progress bar
            Box(
                Modifier
                    .width(90.dp)
                    .height(60.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(FlickaDark)
                    .border(1.dp, FlickaCardBorder, RoundedCornerShape(8.dp)),
                contentAlignment = Alignment.TopStart
            ) {
                // Uses the item's poster field through the same URL formatter as the watchlist
                // posters.
                AsyncImage(
                    model = formatPosterUrl(item.poster),
                    contentDescription = item.title,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize()
                )
                // Progress bar at bottom of thumbnail
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(3.dp)
                        .align(Alignment.BottomCenter)
                        .background(FlickaSurface)
                ) {
                    // The red bar's width is progressFraction of the 90dp thumbnail track, a value
                    // meant to run from 0 to 1. For example, 0.25 fills 22.5dp and 0 draws no red
                    // at all.
                    Box(
                        Modifier
                            .fillMaxWidth(item.progressFraction)
                            .fillMaxHeight()
                            .background(FlickaRed)
                    )
                }
            }

            Spacer(Modifier.width(12.dp))

            // Info column
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Kept to one line with an ellipsis so a long title cannot push the progress bar
                // and label down.
                Text(
                    item.title,
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.SemiBold,
                    color = TextPrimary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // The episode line appears only for a series that carries an episode number; a
                // movie, or a series entry with a null number, skips both the spacer and the text.
                if (item.isSeries && item.episodeNumber != null) {
                    Spacer(Modifier.height(2.dp))
                    Text(
                        "Episode ${item.episodeNumber}",
                        color = TextSecondary,
                        fontSize = 11.sp,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                Spacer(Modifier.height(4.dp))

                // Small progress bar
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(3.dp)
                        .clip(RoundedCornerShape(2.dp))
                        .background(FlickaSurface)
                ) {
                    // Repeats the same fraction against the full width of the info column, so this
                    // bar is longer than the thumbnail's for the same progress.
                    Box(
                        Modifier
                            .fillMaxWidth(item.progressFraction)
                            .fillMaxHeight()
                            .clip(RoundedCornerShape(2.dp))
                            .background(FlickaRed)
                    )
                }
                Spacer(Modifier.height(4.dp))
                // The label is shown exactly as the item supplies it; nothing is computed from the
                // progress value here.
                Text(
                    item.durationLabel,
                    color = TextTertiary,
                    fontSize = 11.sp,
                    style = MaterialTheme.typography.bodySmall
                )
            }

            // Only the Resume button below calls onClick; the card around it has no click handler
            // of its own.
            Spacer(Modifier.width(10.dp))

            // Resume button
            Button(
                onClick = onClick,
                modifier = Modifier.height(36.dp),
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = FlickaRed,
                    contentColor = Color.White
                ),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 7.dp)
            ) {
                // The icon has no content description because the Resume text next to it already
                // names the action.
                Icon(Icons.Default.PlayArrow, null, Modifier.size(14.dp))
                Spacer(Modifier.width(4.dp))
                Text("Resume", fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

// ─────────────────────────────────────────────────────────────
// Not logged in state
// ─────────────────────────────────────────────────────────────

@Composable
private fun NotLoggedInState(onNavigate: (String) -> Unit) {
    // Fills the space under the header, with everything centred on both axes inside 40dp of
    // padding.
    Column(
        Modifier
            .fillMaxSize()
            .padding(40.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        // A 36dp corner radius on a 72dp box makes it a full circle.
        Box(
            Modifier
                .size(72.dp)
                .clip(RoundedCornerShape(36.dp))
                .background(FlickaCard)
                .border(1.dp, FlickaCardBorder, RoundedCornerShape(36.dp)),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                Icons.Default.Lock, null,
                Modifier.size(36.dp),
                tint = FlickaGold
            )
        }
        Spacer(Modifier.height(20.dp))
        Text(
            "Sign in to save your list",
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold,
            color = TextPrimary,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(8.dp))
        Text(
            "Keep track of everything you want to watch and pick up where you left off.",
            style = MaterialTheme.typography.bodyMedium,
            color = TextSecondary,
            textAlign = TextAlign.Center,
            lineHeight = 20.sp
        )
        Spacer(Modifier.height(28.dp))
        // Sends the user to the account route; once a user appears, logged flips and the tabs
        // replace this prompt.
        Button(
            onClick = { onNavigate(Screen.Account.route) },
            modifier = Modifier.fillMaxWidth().height(48.dp),
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = FlickaRed,
                contentColor = Color.White
            )
        ) {
            Icon(Icons.Default.Login, null, Modifier.size(18.dp))
            Spacer(Modifier.width(8.dp))
            Text("Sign In", fontWeight = FontWeight.Bold)
        }
    }
}

// ─────────────────────────────────────────────────────────────
// Empty states
// ─────────────────────────────────────────────────────────────

@Composable
private fun WatchlistEmpty() {
    // Shown only on the Watchlist tab, when loading has finished and the loaded list is empty,
    // including after the last poster is removed locally.
    Column(
        Modifier
            .fillMaxSize()
            .padding(40.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Icon(
            Icons.Default.BookmarkBorder, null,
            Modifier.size(64.dp),
            tint = TextTertiary
        )
        Spacer(Modifier.height(18.dp))
        Text(
            "Your list is empty",
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
            color = TextPrimary,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(8.dp))
        // The line break is written into the string, so the text splits at that point regardless
        // of width.
        Text(
            "Tap + My List on any movie or series\nto save it here.",
            style = MaterialTheme.typography.bodySmall,
            color = TextTertiary,
            textAlign = TextAlign.Center,
            lineHeight = 18.sp
        )
    }
}

/**
 * Shown only on the Continue Watching tab, when loading has finished and no progress entries came
 * back.
 */
@Composable
private fun ContinueWatchingEmpty() {
    Column(
        Modifier
            .fillMaxSize()
            .padding(40.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Icon(
            Icons.Default.PlayCircleOutline, null,
            Modifier.size(64.dp),
            tint = TextTertiary
        )
        Spacer(Modifier.height(18.dp))
        Text(
            "Nothing in progress",
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
            color = TextPrimary,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(8.dp))
        // As above, the break inside the string fixes where the text wraps.
        Text(
            "Start watching a movie or series\nand it'll appear here.",
            style = MaterialTheme.typography.bodySmall,
            color = TextTertiary,
            textAlign = TextAlign.Center,
            lineHeight = 18.sp
        )
    }
}

// ─────────────────────────────────────────────────────────────
// Shimmer loading skeletons
// ─────────────────────────────────────────────────────────────

@Composable
private fun WatchlistShimmer() {
    // Uses the same column count, padding and spacing as the real watchlist grid, so the layout
    // does not shift when posters replace the placeholders. The placeholders are plain FlickaCard
    // boxes with no animation.
    LazyVerticalGrid(
        columns = GridCells.Fixed(3),
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // Nine cells fill three rows of three columns, and each keeps the same 2:3 poster ratio.
        items(9) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .aspectRatio(2f / 3f)
                    .clip(RoundedCornerShape(8.dp))
                    .background(FlickaCard)
            )
        }
    }
}

@Composable
private fun ContinueWatchingShimmer() {
    // Matches the padding and 12dp spacing of the real progress list, so cards appear in the same
    // place when loading ends.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Four fixed 84dp boxes with the cards' 12dp corner radius stand in for progress cards
        // while loading is true.
        items(4) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(84.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(FlickaCard)
            )
        }
    }
}
