/*
 * Shows one catalogue collection as a searchable, filterable poster grid. GenreScreen fetches
 * every movie and series from CatalogueRepository once per genre key and narrows them to the
 * collection. It then applies the type, genre-chip, search and sort filters in memory and reveals
 * the result PAGE_SIZE cards at a time as the grid nears its end. The header, type toggle, genre
 * chips and sort bar are full-width grid items above the cards, so they scroll with the content
 * and count toward the grid's item total. The smaller composables below draw a single card and the
 * loading, empty and error placeholders that the final when block picks between.
 */
package buzz.flicka.app.ui.genre

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import buzz.flicka.app.data.catalogue.CatalogueRepository
import buzz.flicka.app.data.model.AccessType
import buzz.flicka.app.data.model.MovieItem
import buzz.flicka.app.ui.common.formatPosterUrl
import buzz.flicka.app.ui.navigation.FlickaBottomBar
import buzz.flicka.app.ui.navigation.Screen
import buzz.flicka.app.ui.theme.flickaCard
import buzz.flicka.app.ui.theme.flickaCardBorder
import buzz.flicka.app.ui.theme.flickaDark
import buzz.flicka.app.ui.theme.flickaGold
import buzz.flicka.app.ui.theme.flickaGreen
import buzz.flicka.app.ui.theme.netflixRed
import buzz.flicka.app.ui.theme.textPrimary
import buzz.flicka.app.ui.theme.textSecondary
import buzz.flicka.app.ui.theme.textTertiary
import coil.compose.AsyncImage
import kotlinx.coroutines.delay

/**
 * Number of cards added per page. The visible slice is visiblePages times this, so page 3 shows up
 * to 72 cards.
 */
private const val PAGE_SIZE = 24

/**
 * Maps a collection key to its header and search-placeholder text. Listed keys get fixed labels,
 * and "Popular" is widened to "Popular on Flicka". Any other key keeps its text when it already
 * ends in " Movies" or " Series" (ignoring case) and otherwise gains " Movies", so "Action"
 * becomes "Action Movies" while "Drama Series" stays as is.
 */
private fun collectionTitle(genre: String): String = when (genre) {
    "All" -> "All Titles"
    "Popular", "Popular on Flicka" -> "Popular on Flicka"
    "New Releases" -> "New Releases"
    "DJ Movies" -> "DJ Movies"
    "DJ Series" -> "DJ Series"
    "Recently Added" -> "Recently Added"
    "Continue Watching" -> "Continue Watching"
    else -> if (genre.endsWith(" Movies", true) || genre.endsWith(" Series", true)) genre else "$genre Movies"
}

/**
 * All screen state lives in remembered Compose state, and only the load effect is keyed by genre.
 * onSelectMovie receives a title's id and whether it is a series, onNavigate receives bottom-bar
 * routes, and onBack is wired to the header arrow.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GenreScreen(
    genre: String,
    onSelectMovie: (String, Boolean) -> Unit,
    onNavigate: (String) -> Unit,
    onBack: () -> Unit
) {
    // Created once and reused across reloads, since this remember has no keys.
    val repo = remember { CatalogueRepository() }
    val focusManager = LocalFocusManager.current

    // These labels double as the values matched in filteredItems. "Recently Added" has no branch
    // there and keeps the loaded order, so a label renamed here must also be renamed in that when.
    val sortOptions = listOf("Recently Added", "Title A–Z", "Popular")
    var selectedSort by remember { mutableStateOf("Recently Added") }

    // Movies / Series / All type toggle
    val typeOptions = listOf("All", "Movies", "Series")
    // Matched by string in filteredItems: "Movies" keeps non-series items, "Series" keeps series
    // items, and anything else keeps all.
    var selectedType by remember { mutableStateOf("All") }

    // Genre sub-filter chip row — null = show all for the collection
    var selectedGenre by remember { mutableStateOf<String?>(null) }

    // Search state
    var searchQuery by remember { mutableStateOf("") }
    // Only switches the header between the title and the text field. The query filters results
    // whenever it is non-blank, and closing search clears it.
    var isSearchActive by remember { mutableStateOf(false) }

    // Data state
    var rawItems by remember { mutableStateOf<List<MovieItem>>(emptyList()) }
    // Starts true so the first frame shows placeholder cards before the LaunchedEffect has run.
    var isLoading by remember { mutableStateOf(true) }
    var loadError by remember { mutableStateOf<String?>(null) }

    // Loading strategy: load ALL content, display in batches of 24
    var visiblePages by remember { mutableIntStateOf(1) }
    // Shared with isAtBottom, which reads its layout info to decide when to reveal another page.
    val gridState = rememberLazyGridState()

    // Load all content for this collection
    suspend fun loadContent() {
        // Both lists are fetched on every call, movies first and then series. A failure in either
        // skips the assignment below, so rawItems keeps whatever it held before.
        isLoading = true
        // Clears any earlier error so a successful reload leaves the failure branch.
        loadError = null
        try {
            val allMovies = repo.getAllMovies()
            val allSeries = repo.getAllSeries()
            // Strips a trailing " Movies" or " movies" for matching, so "Action Movies" searches
            // for "Action". Other casings and a " Series" suffix are left in place.
            val genreName = genre.removeSuffix(" Movies").removeSuffix(" movies").trim()
            // The first matching key wins, and every key comparison ignores case. Only the Popular
            // and Recently Added branches sort; the others keep repository order with movies
            // before series. The fallback keeps an item when a genre tag equals the stripped name,
            // or when its title or DJ name merely contains it, so "Action" also matches any title
            // containing "reaction".
            val loaded: List<MovieItem> = when {
                // Full catalog — both movies and series
                genre.equals("All", true) -> allMovies + allSeries
                // Popular collection — highest vote average, movies + series mixed
                genre.equals("Popular", true) || genre.equals("Popular on Flicka", true) ->
                    (allMovies + allSeries).sortedByDescending { it.voteAverage }
                // Recently Added — newest first, movies + series mixed
                genre.equals("Recently Added", true) ->
                    (allMovies + allSeries).sortedByDescending { it.id }
                // DJ-filtered collections
                genre.equals("DJ Movies", true) -> allMovies.filter { it.isDJ }
                // The DJ collections draw only from their own list, unlike the mixed collections
                // around them.
                genre.equals("DJ Series", true) -> allSeries.filter { it.isDJ }
                // New Releases — both movies and series from the new-release set
                genre.equals("New Releases", true) -> (allMovies + allSeries).filter { it.isNew }
                // Continue Watching — first 12 of movies + series
                genre.equals("Continue Watching", true) -> (allMovies + allSeries).take(12)
                // Genre-based collection — search across movies and series
                else -> (allMovies + allSeries).filter { item ->
                    item.genres.any { it.equals(genreName, true) } ||
                    item.title.contains(genreName, true) ||
                    item.djName?.contains(genreName, true) == true
                }
            }
            // Replaces the list in one assignment, which invalidates availableGenres and
            // filteredItems because both are remembered on rawItems.
            rawItems = loaded
        } catch (e: Exception) {
            // This is the text shown by GenreErrorState, and rawItems is left unchanged.
            loadError = "Couldn't load titles. Check your connection and try again."
        }
        // Reached on success and failure alike, since the catch does not rethrow.
        isLoading = false
    }

    // Keyed on genre alone, so a new collection triggers a reload. Filter, sort and search changes
    // work on the list that is already loaded.
    LaunchedEffect(genre) { loadContent() }

    // Available genres for the genre sub-filter chip row
    val availableGenres = remember(rawItems) {
        // Distinct, non-blank tags from the loaded collection, in natural string order where
        // uppercase sorts before lowercase. They are derived before any filtering, so the chips do
        // not shrink as the filters narrow the results.
        rawItems.flatMap { it.genres }
            .toSet()
            .filter { it.isNotBlank() }
            .sorted()
    }

    // Apply type + search + genre + sort filters client-side
    val filteredItems = remember(rawItems, searchQuery, selectedType, selectedGenre, selectedSort) {
        // Filters run in this order: type, genre chip, then search, with sorting last on what
        // survives. The remember keys list every input, so any new input used here must be added
        // to them or the results go stale.
        var items = rawItems
        // Movies / Series / All filter
        items = when (selectedType) {
            "Movies" -> items.filter { !it.isSeries }
            "Series" -> items.filter { it.isSeries }
            else     -> items
        }
        // Genre sub-filter
        if (selectedGenre != null) {
            // Uses an exact tag match that ignores case, unlike the search below, which accepts
            // partial matches.
            items = items.filter { m -> m.genres.any { it.equals(selectedGenre, ignoreCase = true) } }
        }
        // Search query
        if (searchQuery.isNotBlank()) {
            // Trimmed so leading or trailing spaces do not block matches. A blank query skips this
            // step entirely.
            val q = searchQuery.trim()
            // An item matches when its title, DJ name or any genre tag contains the query. A null
            // DJ name counts as no match.
            items = items.filter { m ->
                m.title.contains(q, ignoreCase = true) ||
                m.djName?.contains(q, ignoreCase = true) == true ||
                m.genres.any { tag -> tag.contains(q, ignoreCase = true) }
            }
        }
        // Sort
        items = when (selectedSort) {
            "Title A–Z" -> items.sortedBy { it.title }
            "Popular"   -> items.sortedByDescending { it.voteAverage }
            else        -> items
        }
        // Both sorts are stable, so ties keep their earlier order. "Title A–Z" compares raw
        // strings, so letter case affects the order.
        items
    }

    // Visible slice — paginated
    val currentVisibleItems = remember(filteredItems, visiblePages) {
        // visiblePages is not reset when filters change, so the slice keeps its page count and
        // simply re-takes from the new list. With 2 pages, 30 matches show all 30 and 100 matches
        // show 48.
        filteredItems.take(visiblePages * PAGE_SIZE)
    }

    // True while some matches remain hidden, and it drives both the spinner item and the paging
    // effect below. It turns false once take returns the whole list, as when 2 pages cover 40
    // matches.
    val canLoadMore = currentVisibleItems.size < filteredItems.size

    // Infinite scroll: detect when user reaches bottom
    val isAtBottom by remember {
        // derivedStateOf notifies readers only when the boolean flips, not on every scroll frame.
        derivedStateOf {
            // Indices count every grid item, including the full-width header rows and the spinner,
            // not just cards.
            val lastVisible = gridState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
            val totalItems = gridState.layoutInfo.totalItemsCount
            // The flag turns on once the last visible index is within the last three items. With 4
            // header rows, 24 cards and a spinner, the total is 29, so it turns on once index 26
            // is on screen. A grid with zero items never counts as the bottom.
            lastVisible >= totalItems - 3 && totalItems > 0
        }
    }

    // Restarts when the flag flips, when a page is added and when more titles become loadable, so
    // a screen that stays at the bottom keeps adding one page at a time.
    LaunchedEffect(isAtBottom, canLoadMore, visiblePages) {
        // Both conditions are re-read after each restart. Once the slice covers filteredItems,
        // canLoadMore turns false and paging stops.
        if (isAtBottom && canLoadMore) {
            // A key change during this wait cancels the coroutine before the increment, so quick
            // flips of isAtBottom add no pages.
            delay(100) // Debounce
            visiblePages++
        }
    }

    // Shared by the header, the search placeholder and the empty-state label.
    val title = collectionTitle(genre)

    // The bottom bar always marks the Discover route as current. Only the Scaffold's bottom inset
    // is applied to the grid.
    Scaffold(
        containerColor = flickaDark,
        bottomBar = { FlickaBottomBar(currentRoute = Screen.Discover.route, onNavigate = onNavigate) }
    ) { padding ->
        LazyVerticalGrid(
            state = gridState,
            columns = GridCells.Adaptive(minSize = 110.dp),
            modifier = Modifier
                .fillMaxSize()
                .background(flickaDark)
                .padding(bottom = padding.calculateBottomPadding()),
            contentPadding = PaddingValues(start = 12.dp, end = 12.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Header
            item(span = { GridItemSpan(maxLineSpan) }) {
                // Each header row spans maxLineSpan, so it gets its own full row in the adaptive
                // grid.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The back arrow stays visible in both header modes.
                    IconButton(onClick = onBack) {
                        Icon(Icons.Default.ArrowBack, contentDescription = "Back", tint = textPrimary)
                    }
                    if (isSearchActive) {
                        // Each keystroke updates searchQuery, which recomputes filteredItems
                        // immediately.
                        OutlinedTextField(
                            value = searchQuery,
                            onValueChange = { searchQuery = it },
                            modifier = Modifier.weight(1f),
                            placeholder = { Text("Search $title") },
                            singleLine = true
                        )
                        // Closing clears the query as well as hiding the field, so results return
                        // to the whole collection. Clearing focus also lets the keyboard close.
                        IconButton(onClick = {
                            searchQuery = ""
                            isSearchActive = false
                            focusManager.clearFocus()
                        }) {
                            Icon(Icons.Default.Close, contentDescription = "Close search", tint = textPrimary)
                        }
                    } else {
                        Text(
                            text = title,
                            modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.titleLarge,
                            color = textPrimary,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        // Opens the field with an empty query, since closing always clears it, so
                        // results do not change until typing starts.
                        IconButton(onClick = { isSearchActive = true }) {
                            Icon(Icons.Default.Search, contentDescription = "Search", tint = textPrimary)
                        }
                    }
                }
            }

            // Movies / Series / All type toggle
            item(span = { GridItemSpan(maxLineSpan) }) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The selected chip is the one whose label equals selectedType. Tapping the
                    // chip that is already selected leaves it selected.
                    typeOptions.forEach { type ->
                        FilterChip(
                            selected = selectedType == type,
                            onClick = { selectedType = type },
                            label = { Text(type) }
                        )
                    }
                }
            }

            // Genre sub-filter chip row — only shown when the results span more than one genre
            if (availableGenres.size > 1) {
                // With one or zero distinct tags this row is left out, which also shifts the item
                // indices that isAtBottom reads.
                item(span = { GridItemSpan(maxLineSpan) }) {
                    Row(
                        modifier = Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Selected whenever no tag filter is active.
                        FilterChip(
                            selected = selectedGenre == null,
                            onClick = { selectedGenre = null },
                            label = { Text("All") }
                        )
                        // Tapping the active tag clears the filter, so each chip toggles on and
                        // off.
                        availableGenres.forEach { tag ->
                            FilterChip(
                                selected = selectedGenre == tag,
                                onClick = { selectedGenre = if (selectedGenre == tag) null else tag },
                                label = { Text(tag) }
                            )
                        }
                    }
                }
            }

            // Sort bar
            item(span = { GridItemSpan(maxLineSpan) }) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Counts every filtered match, not just the revealed slice.
                    Text(
                        text = "${filteredItems.size} titles",
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.labelMedium,
                        color = textSecondary
                    )
                    // Tapping an option only changes the ordering; the number of revealed pages
                    // stays the same.
                    sortOptions.forEach { option ->
                        Text(
                            text = option,
                            modifier = Modifier
                                .clickable { selectedSort = option }
                                .padding(horizontal = 6.dp, vertical = 4.dp),
                            color = if (selectedSort == option) netflixRed else textTertiary,
                            fontSize = 11.sp,
                            fontWeight = if (selectedSort == option) FontWeight.Bold else FontWeight.Normal
                        )
                    }
                }
            }

            when {
                // Branch order matters. Loading shows 12 placeholder cards instead of any earlier
                // cards or error, and an error takes precedence over the empty state.
                isLoading ->
                    items(12) { GenreShimmerCard() }
                loadError != null ->
                    item(span = { GridItemSpan(maxLineSpan) }) {
                        // The elvis fallback only satisfies the compiler, because a delegated var
                        // cannot be smart-cast; this branch runs only when loadError is non-null.
                        GenreErrorState(message = loadError ?: "", onRetry = {})
                    }
                filteredItems.isEmpty() ->
                    item(span = { GridItemSpan(maxLineSpan) }) {
                        // Names the trimmed query in quotes while searching, otherwise the
                        // collection title, giving for example: Nothing matched "jazz".
                        GenreEmptyState(if (searchQuery.isNotBlank()) "\"${searchQuery.trim()}\"" else title)
                    }
                else -> {
                    // Item ids are the keys, so ids must be unique across movies and series
                    // together, because Compose lazy grids throw on duplicate keys. Stable keys
                    // also keep each card attached to the right title when sorting or filtering
                    // reorders the list.
                    items(currentVisibleItems, key = { it.id }) { item ->
                        GenreMovieCard(item = item, onClick = { onSelectMovie(item.id, item.isSeries) })
                    }
                    // Load more indicator
                    if (canLoadMore) {
                        // The spinner is the last grid item, so reaching it keeps isAtBottom true
                        // and lets the paging effect continue.
                        item(span = { GridItemSpan(maxLineSpan) }) {
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(vertical = 16.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(24.dp),
                                    color = netflixRed,
                                    strokeWidth = 2.dp
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one poster card: a 2:3 poster, an optional series tag, a price badge, the title and the DJ
 * name. The whole column, text included, is the click target.
 */
@Composable
internal fun GenreMovieCard(item: MovieItem, onClick: () -> Unit) {
    // A zero price wins over access type, so a free premium title shows FREE in green. VIP and
    // priced titles both use gold.
    val isFree = item.priceKes == 0
    val isVip = item.accessType == AccessType.PREMIUM
    val badgeColor = if (isFree) flickaGreen else if (isVip) flickaGold else flickaGold

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(2f / 3f)
                .clip(RoundedCornerShape(8.dp))
                .background(flickaCard)
                .border(1.dp, flickaCardBorder, RoundedCornerShape(8.dp))
        ) {
            // Drawn first, so the scrim and badges stack above it within the Box; Crop fills the
            // 2:3 box and trims any overflow.
            AsyncImage(
                model = formatPosterUrl(item.posterPath),
                contentDescription = item.title,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
            // Bottom scrim so the price badge stays readable
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        Brush.verticalGradient(
                            0.55f to Color.Transparent,
                            1f to flickaDark.copy(alpha = 0.75f)
                        )
                    )
            )
            // The series tag sits top-left, clear of the price badge in the opposite corner.
            if (item.isSeries) {
                Box(
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(4.dp)
                        .clip(RoundedCornerShape(3.dp))
                        .background(netflixRed)
                        .padding(horizontal = 4.dp, vertical = 2.dp)
                ) {
                    Text(
                        text = "SERIES",
                        color = Color.White,
                        fontSize = 7.sp,
                        fontWeight = FontWeight.Black
                    )
                }
            }
            // The badge's border and text share badgeColor, and its text reads FREE, VIP, or KES
            // followed by the price, for example KES 50.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(4.dp)
                    .clip(RoundedCornerShape(3.dp))
                    .background(flickaDark.copy(alpha = 0.88f))
                    .border(0.5.dp, badgeColor, RoundedCornerShape(3.dp))
                    .padding(horizontal = 4.dp, vertical = 2.dp)
            ) {
                Text(
                    text = if (isFree) "FREE" else if (isVip) "VIP" else "KES ${item.priceKes}",
                    color = badgeColor,
                    fontSize = 8.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
        Spacer(modifier = Modifier.height(4.dp))
        Text(
            text = item.title,
            color = textPrimary,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = MaterialTheme.typography.bodySmall
        )
        // Copied to a local val so the null check can smart-cast. Blank names are skipped rather
        // than leaving an empty line.
        val djName = item.djName
        if (!djName.isNullOrBlank()) {
            Text(
                text = djName,
                color = textSecondary,
                fontSize = 10.sp,
                maxLines = 1,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

/**
 * A static placeholder with the same outline as a card: a 2:3 block plus two bars at 75% and 50%
 * width standing in for the title and DJ name.
 */
@Composable
private fun GenreShimmerCard() {
    Column(modifier = Modifier.fillMaxWidth()) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(2f / 3f)
                .clip(RoundedCornerShape(8.dp))
                .background(flickaCard)
        )
        Spacer(modifier = Modifier.height(5.dp))
        Box(
            modifier = Modifier
                .fillMaxWidth(0.75f)
                .height(10.dp)
                .clip(RoundedCornerShape(3.dp))
                .background(flickaCard)
        )
        Spacer(modifier = Modifier.height(3.dp))
        Box(
            modifier = Modifier
                .fillMaxWidth(0.5f)
                .height(8.dp)
                .clip(RoundedCornerShape(3.dp))
                .background(flickaCard)
        )
    }
}

/**
 * A full-width message for an empty result. The label is inserted as given, so callers add quotes
 * when they want them.
 */
@Composable
internal fun GenreEmptyState(label: String) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 60.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(
            imageVector = Icons.Default.Movie,
            contentDescription = null,
            modifier = Modifier.size(56.dp),
            tint = textTertiary
        )
        Spacer(modifier = Modifier.height(16.dp))
        Text(
            text = "No titles found",
            color = textPrimary,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.titleMedium
        )
        Spacer(modifier = Modifier.height(6.dp))
        Text(
            text = "Nothing matched $label.\nTry a different filter or check back soon.",
            color = textTertiary,
            textAlign = TextAlign.Center,
            lineHeight = 18.sp,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

/**
 * A full-width failure message whose Retry button calls onRetry exactly as the caller supplies it.
 */
@Composable
internal fun GenreErrorState(message: String, onRetry: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 60.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = "Something went wrong",
            color = textPrimary,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium
        )
        Spacer(modifier = Modifier.height(8.dp))
        Text(
            text = message,
            color = textSecondary,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodySmall
        )
        Spacer(modifier = Modifier.height(16.dp))
        Button(
            onClick = onRetry,
            colors = ButtonDefaults.buttonColors(containerColor = netflixRed)
        ) {
            Text("Retry")
        }
    }
}
