/*
 * Searches the combined movie and series catalogue in memory, narrowing it with nine single-choice
 * filters and ranking free-text matches by a weighted relevance score before an optional final
 * sort. SearchScreen holds the query and every filter choice as saveable string state, and any
 * change restarts one keyed LaunchedEffect. That effect waits briefly, applies the filters in a
 * fixed order, scores the text query, sorts, and publishes results. Chips built with
 * FilterChipPill open one shared ModalBottomSheet whose title, options and setter come from the
 * active FilterType, and picking an option writes that state and closes the sheet. Results render
 * as a three-column grid of SearchPosterCard tiles, each passing the item's id and series flag to
 * onSelectMovie.
 */
package buzz.flicka.app.ui.search

import androidx.compose.foundation.BorderStroke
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
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import buzz.flicka.app.data.catalogue.CatalogueRepository
import buzz.flicka.app.data.model.MovieItem
import buzz.flicka.app.ui.common.formatPosterUrl
import buzz.flicka.app.ui.navigation.FlickaBottomBar
import buzz.flicka.app.ui.navigation.Screen
import buzz.flicka.app.ui.theme.flickaCard
import buzz.flicka.app.ui.theme.flickaCardBorder
import buzz.flicka.app.ui.theme.flickaGold
import buzz.flicka.app.ui.theme.flickaSurface
import buzz.flicka.app.ui.theme.netflixRed
import buzz.flicka.app.ui.theme.scaffoldBackground
import buzz.flicka.app.ui.theme.textPrimary
import coil.compose.AsyncImage
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The first entry of each options list is the "no filter" sentinel. The same literal appears as
 * the state's initial value, in the filter checks, in hasFilters, in the chip labels and in the
 * Clear filters reset, so renaming it means changing every one of those places together.
 */
private val GENRE_OPTIONS      = listOf("All Genres", "Action", "Comedy", "Drama", "Sci-Fi", "Crime", "Thriller", "Horror", "Adventure", "Fantasy", "Animation", "Romance")
private val CATEGORY_OPTIONS   = listOf("All Types", "Movies", "Series", "DJ Dubs")
private val LANGUAGE_OPTIONS   = listOf("All Languages", "Hindi", "Telugu", "Malayalam", "Tamil", "Bengali", "Punjabi", "Marathi", "English", "International", "Others")
private val AGE_RATING_OPTIONS = listOf("All Ratings", "U", "UA 7+", "U/A 13+", "U/A 16+", "A (18+)")
private val SUBTITLE_OPTIONS   = listOf("No Filter", "English", "Hindi", "Telugu", "Tamil", "Bengali", "Swahili", "None")
private val ACTOR_OPTIONS      = listOf(
    "All Actors", "Jackie Chan", "Jet Li", "Vin Diesel", "Dwayne Johnson",
    "Arnold Schwarzenegger", "Keanu Reeves", "Will Smith", "Tom Cruise",
    "Bruce Willis", "Jason Statham"
)
private val DIRECTOR_OPTIONS   = listOf(
    "All Directors", "Christopher Nolan", "James Cameron", "Steven Spielberg",
    "Ridley Scott", "Quentin Tarantino", "Michael Bay", "John Woo",
    "Tsui Hark", "Jackie Chan (Director)"
)
/**
 * Every year option except the first and last is matched by exact string equality against
 * MovieItem.year, while "2020 & Earlier" is handled as a numeric range in the search effect.
 */
private val YEAR_OPTIONS       = listOf("All Years", "2026", "2025", "2024", "2023", "2022", "2021", "2020 & Earlier")
/**
 * Only "Newest Releases", "Highest Rated", "Most Popular" and "Title (A-Z)" reorder results; "Top
 * Results" keeps the relevance order from the text search, or the catalogue order when the query
 * is blank.
 */
private val SORT_OPTIONS       = listOf("Top Results", "Most Popular", "Newest Releases", "Highest Rated", "Title (A-Z)")

// ── Screen ───────────────────────────────────────────────────────────────────

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SearchScreen(
    onSelectMovie: (movieId: String, isSeries: Boolean) -> Unit,
    onNavigate: (String) -> Unit,
    onBack: () -> Unit
) {
    // Created once by remember, so the repository is not rebuilt on recomposition but is created
    // again whenever the screen leaves and re-enters composition.
    val catalogue = remember { CatalogueRepository() }
    val focusRequester = remember { FocusRequester() }
    val focusManager = LocalFocusManager.current

    // The query and the filter choices use rememberSaveable so they survive configuration changes
    // and saved-state restoration; the lists below use plain remember and are rebuilt from these
    // values by the effects.
    var query by rememberSaveable { mutableStateOf("") }
    var selectedSort by rememberSaveable { mutableStateOf("Top Results") }

    var selectedGenre    by rememberSaveable { mutableStateOf("All Genres") }
    var selectedCategory by rememberSaveable { mutableStateOf("All Types") }
    var selectedLanguage by rememberSaveable { mutableStateOf("All Languages") }
    var selectedRating   by rememberSaveable { mutableStateOf("All Ratings") }
    var selectedSubtitles by rememberSaveable { mutableStateOf("No Filter") }
    var selectedActor    by rememberSaveable { mutableStateOf("All Actors") }
    var selectedDirector by rememberSaveable { mutableStateOf("All Directors") }
    var selectedYear     by rememberSaveable { mutableStateOf("All Years") }

    // The list the grid shows; it is replaced as a whole at the end of each search run and stays
    // unchanged while a new run is pending, so the previous results remain visible during
    // re-filtering.
    var results by remember { mutableStateOf<List<MovieItem>>(emptyList()) }
    // The unfiltered movie and series list that every search run starts from; it is a key of the
    // search effect, so assigning a list unequal to the current one reruns the search.
    var allContent by remember { mutableStateOf<List<MovieItem>>(emptyList()) }
    var isLoading by remember { mutableStateOf(false) }
    // Which filter's sheet is open; FilterType.NONE means no sheet is shown, so at most one sheet
    // can be open at a time.
    var activeBottomSheet by remember { mutableStateOf(FilterType.NONE) }

    // Loads the catalogue once when the screen enters composition, movies first and then series,
    // so every movie precedes every series in allContent. That order is what "Top Results" shows
    // when the query is blank.
    LaunchedEffect(Unit) {
        allContent = catalogue.getAllMovies() + catalogue.getAllSeries()

        // A child coroutine repeats the same fetch; if the fetched list differs from the current
        // one, the assignment changes allContent and restarts the search effect with the refreshed
        // data.
        launch {
            // Background refresh of the combined catalogue
            allContent = catalogue.getAllMovies() + catalogue.getAllSeries()
        }
    }

    // Debounced search — reacts to query or filter changes
    LaunchedEffect(
        query, selectedSort, selectedGenre, selectedCategory,
        selectedLanguage, selectedRating, selectedSubtitles, selectedActor, selectedDirector, selectedYear, allContent
    ) {
        // Every key change cancels and relaunches this block, so a run still inside delay(150) is
        // abandoned. Typing "bat" with keystrokes less than 150 ms apart therefore filters once
        // for "bat" rather than for "b", "ba" and "bat".
        isLoading = true
        // isLoading is set before the delay, so a cancelled run leaves it true; the relaunched run
        // sets it true again, and only a run that reaches the end clears it.
        delay(150)

        // Each filter is a successive narrowing pass that produces a new list from the previous
        // one, so the order of the passes changes the work done but not the set of items that
        // survives.
        var filtered = allContent

        // Genre filter — any of the movie's genres must contain the selected label
        if (selectedGenre != "All Genres") {
            // A case-insensitive substring match on each genre: "Sci-Fi" matches a genre of
            // "sci-fi & fantasy", and "Drama" also matches "Melodrama".
            filtered = filtered.filter { movie ->
                movie.genres.any { it.contains(selectedGenre, ignoreCase = true) }
            }
        }

        // Category filter
        when (selectedCategory) {
            "Movies"   -> filtered = filtered.filter { !it.isSeries }
            "Series"   -> filtered = filtered.filter { it.isSeries }
            "DJ Dubs"  -> filtered = filtered.filter { it.isDJ }
            "All Types" -> { /* keep as-is */ }
        }

        // Language filter — movie's language must contain the selected label
        if (selectedLanguage != "All Languages") {
            // A case-insensitive substring test on the language string, so selecting "English"
            // keeps an item whose language is "English, Hindi".
            filtered = filtered.filter { it.language.contains(selectedLanguage, ignoreCase = true) }
        }

        // Age rating is compared exactly, including case and spacing, so "UA 7+" and "U/A 7+" are
        // treated as different values here.
        if (selectedRating != "All Ratings") filtered = filtered.filter { it.ageRating == selectedRating }

        // Subtitle filter
        if (selectedSubtitles != "No Filter") {
            // An item passes if any of its subtitle entries contains the chosen language, ignoring
            // case.
            filtered = filtered.filter { movie ->
                movie.subtitles.any { it.contains(selectedSubtitles, ignoreCase = true) }
            }
        }

        // Actor filter
        if (selectedActor != "All Actors") {
            // Actor names are matched as substrings of each cast entry, so "Jet Li" also keeps an
            // entry such as "Jet Li (voice)".
            filtered = filtered.filter { movie ->
                movie.cast.any { actor ->
                    actor.contains(selectedActor, ignoreCase = true)
                }
            }
        }

        // Director filter
        if (selectedDirector != "All Directors") {
            // The option label's " (Director)" suffix is stripped before matching, so "Jackie Chan
            // (Director)" tests the director field for "Jackie Chan". Items with a null director
            // never pass, because the safe call yields null and null == true is false.
            filtered = filtered.filter { movie ->
                movie.director?.contains(selectedDirector.removeSuffix(" (Director)"), ignoreCase = true) == true
            }
        }

        // Year filter — unparsable years count as 2024
        if (selectedYear != "All Years") {
            // "2020 & Earlier" is a numeric comparison, while every other year option is an exact
            // string comparison.
            filtered = if (selectedYear == "2020 & Earlier") {
                // A year that does not parse as an integer, such as "" or "2021-22", is treated as
                // 2024 and is therefore dropped by this option; "2020" parses and is kept.
                filtered.filter { (it.year.toIntOrNull() ?: 2024) <= 2020 }
            } else {
                // Because this is exact equality, an item whose year is " 2024" or "2024-25" is
                // not kept by the "2024" option.
                filtered.filter { it.year == selectedYear }
            }
        }

        // Text search — relevance ranking
        if (query.isNotBlank()) {
            // Trimming makes "  bat " score the same as "bat"; a query of only spaces skips
            // scoring entirely because of the isNotBlank check above.
            val q = query.trim()

            // A local extension so the scorer can read both the item's fields and the trimmed
            // query q. Only the strongest matching title rule counts, and each other field adds
            // its points at most once.
            fun MovieItem.relevanceScore(): Int {
                var score = 0

                // 1. Title match — most important, base score
                score += when {
                    title.equals(q, ignoreCase = true)       -> 100  // perfect title
                    title.startsWith(q, ignoreCase = true)   -> 80   // title starts with query
                    // The \b before the escaped query requires the match to start at a word
                    // boundary, so for "bat" the title "The Batman" scores 60 while "Acrobat"
                    // falls through to the 40-point substring case. Regex.escape keeps characters
                    // such as "." or "(" in the query literal.
                    title.contains(Regex("\\b" + Regex.escape(q), RegexOption.IGNORE_CASE)) -> 60  // word-start match in title
                    title.contains(q, ignoreCase = true)     -> 40   // substring title match
                    else                                      -> 0
                }

                // 2. DJ name match
                if (djName?.contains(q, ignoreCase = true) == true) score += 35

                // 3. Genre match
                if (genres.any { genre -> genre.contains(q, ignoreCase = true) }) score += 25

                // 4. Description match
                if (overview.contains(q, ignoreCase = true)) score += 15

                // 5. Cast match
                if (cast.any { actor -> actor.contains(q, ignoreCase = true) }) score += 20

                // 6. Director match
                if (director?.contains(q, ignoreCase = true) == true) score += 25

                // The maximum score is 100+35+25+15+20+25 = 220. For the query "bat", the title
                // "Batman Begins" earns 80 as a prefix match, plus 15 if the overview mentions
                // "bat", for a total of 95.
                return score
            }

            // Kotlin's sortedByDescending and sortedBy are stable, so items with equal scores keep
            // their earlier order, and the user sort below keeps relevance order among items with
            // equal sort keys. "Newest Releases" compares releaseDate as a string, with null or
            // blank replaced by "0", which places undated items after any value starting with a
            // digit from 1 up. "Title (A-Z)" uses plain case-sensitive String order.
            filtered = filtered
                .mapNotNull { item ->
                    val score = item.relevanceScore()
                    // Items scoring 0 match the query in no field and are dropped, so a non-blank
                    // query can only narrow the filtered list.
                    if (score > 0) item to score else null   // null = filtered out
                }
                .sortedByDescending { (_, score) -> score }  // highest relevance first
                .map { (item, _) -> item }
        }

        // Sort — applied last so user sort choice always wins
        results = when (selectedSort) {
            "Newest Releases" -> filtered.sortedByDescending { item ->
                item.releaseDate.orEmpty().ifBlank { "0" }
            }
            "Highest Rated", "Most Popular" -> filtered.sortedByDescending { it.voteAverage }
            "Title (A-Z)"     -> filtered.sortedBy { it.title }
            else              -> filtered   // "Top Results" — keep current order
        }

        isLoading = false
    }

    // Kept separate from the search effect so it runs only once each time the screen enters
    // composition. Effects start after the composition is applied, so the focusRequester modifier
    // on the text field is already attached when requestFocus runs. With a restored non-blank
    // query, the field is not focused automatically.
    LaunchedEffect(Unit) {
        if (query.isBlank()) focusRequester.requestFocus()
    }

    // The sort choice counts here, so "Clear filters" also appears when only the sort differs from
    // "Top Results"; the text query is not part of this check.
    val hasFilters = selectedSort != "Top Results" || selectedGenre != "All Genres" ||
            selectedCategory != "All Types" || selectedLanguage != "All Languages" ||
            selectedRating != "All Ratings" || selectedSubtitles != "No Filter" ||
            selectedActor != "All Actors" || selectedDirector != "All Directors" || selectedYear != "All Years"

    // The bottom bar receives Screen.Search.route as its current route, and its navigation
    // requests are passed straight to onNavigate.
    Scaffold(
        bottomBar = { FlickaBottomBar(currentRoute = Screen.Search.route, onNavigate = onNavigate) },
        containerColor = scaffoldBackground
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
        ) {
            // Search bar — back button plus a live text field
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(onClick = onBack) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = "Back",
                        tint = textPrimary
                    )
                }
                // Every keystroke updates query, which restarts the debounced search effect; the
                // IME Search action only clears focus and does not start a search of its own.
                BasicTextField(
                    value         = query,
                    onValueChange = { query = it },   // fires on every keystroke — searching is live
                    singleLine    = true,
                    textStyle     = MaterialTheme.typography.titleLarge.copy(color = textPrimary),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = { focusManager.clearFocus() }),
                    cursorBrush   = SolidColor(textPrimary),
                    modifier      = Modifier
                        .weight(1f)
                        .padding(end = 8.dp)
                        .focusRequester(focusRequester),
                    decorationBox = { inner ->
                        Box {
                            // The placeholder shows only while the query is empty, so a query of
                            // spaces hides it even though the search treats that query as blank.
                            if (query.isEmpty()) {
                                Text(
                                    "Search",
                                    style = MaterialTheme.typography.titleLarge,
                                    color = textPrimary.copy(alpha = 0.5f)
                                )
                            }
                            inner()
                        }
                    }
                )
            }

            // Pill filter rows
            // Row 1: Sort, Ratings, Genres, Actors, Directors, Subtitles
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Each chip shows its current choice in place of the generic label once a
                // non-default option is picked. isActive uses the same sentinel comparison as the
                // search effect, so the highlighted chips are exactly the non-default choices
                // shaping the results.
                FilterChipPill(
                    label = "⇅ ${if (selectedSort == "Top Results") "Sort" else selectedSort}",
                    isActive = selectedSort != "Top Results",
                    onClick = { activeBottomSheet = FilterType.SORT }
                )
                FilterChipPill(
                    label = "★ ${if (selectedRating == "All Ratings") "Ratings" else selectedRating}",
                    isActive = selectedRating != "All Ratings",
                    onClick = { activeBottomSheet = FilterType.AGE_RATING }
                )
                FilterChipPill(
                    label = "Genres ${if (selectedGenre == "All Genres") "▾" else selectedGenre}",
                    isActive = selectedGenre != "All Genres",
                    onClick = { activeBottomSheet = FilterType.GENRE }
                )
                FilterChipPill(
                    label = "Actors ${if (selectedActor == "All Actors") "▾" else selectedActor}",
                    isActive = selectedActor != "All Actors",
                    onClick = { activeBottomSheet = FilterType.ACTOR }
                )
                FilterChipPill(
                    label = "Directors ${if (selectedDirector == "All Directors") "▾" else selectedDirector}",
                    isActive = selectedDirector != "All Directors",
                    onClick = { activeBottomSheet = FilterType.DIRECTOR }
                )
                FilterChipPill(
                    label = "Subtitles ${if (selectedSubtitles == "No Filter") "▾" else selectedSubtitles}",
                    isActive = selectedSubtitles != "No Filter",
                    onClick = { activeBottomSheet = FilterType.SUBTITLES }
                )
            }

            Spacer(modifier = Modifier.height(8.dp))

            // Row 2: Year, Language, Type
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Year, language and type chips sit in a second horizontally scrolling row with
                // its own scroll state, so the two rows scroll independently.
                FilterChipPill(
                    label = "Year ${if (selectedYear == "All Years") "▾" else selectedYear}",
                    isActive = selectedYear != "All Years",
                    onClick = { activeBottomSheet = FilterType.YEAR }
                )
                FilterChipPill(
                    label = "Language ${if (selectedLanguage == "All Languages") "▾" else selectedLanguage}",
                    isActive = selectedLanguage != "All Languages",
                    onClick = { activeBottomSheet = FilterType.LANGUAGE }
                )
                FilterChipPill(
                    label = "Type ${if (selectedCategory == "All Types") "▾" else selectedCategory}",
                    isActive = selectedCategory != "All Types",
                    onClick = { activeBottomSheet = FilterType.CATEGORY }
                )
            }

            Spacer(modifier = Modifier.height(16.dp))

            // Results: spinner while the first search runs, empty state, or poster grid
            when {
                // The spinner appears only while a search is running and nothing is on screen yet;
                // once results exist, later runs keep the previous grid until the new list is
                // assigned.
                isLoading && results.isEmpty() -> {
                    Box(
                        modifier = Modifier.fillMaxWidth().padding(top = 40.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        CircularProgressIndicator(color = netflixRed)
                    }
                }
                // This branch is reached both when the filters exclude everything and before the
                // first search run starts, since results begins empty and isLoading begins false.
                results.isEmpty() -> {
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(top = 40.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(
                            text = "No results found",
                            style = MaterialTheme.typography.bodyMedium,
                            color = textPrimary
                        )
                        if (hasFilters) {
                            // Resets every filter and the sort to their sentinels but keeps the
                            // query; these state writes restart the search effect.
                            TextButton(onClick = {
                                selectedSort     = "Top Results"
                                selectedGenre    = "All Genres"
                                selectedCategory = "All Types"
                                selectedLanguage = "All Languages"
                                selectedRating   = "All Ratings"
                                selectedSubtitles= "No Filter"
                                selectedActor    = "All Actors"
                                selectedDirector = "All Directors"
                                selectedYear     = "All Years"
                            }) {
                                Text("Clear filters", color = netflixRed)
                            }
                        }
                    }
                }
                else -> {
                    // The grid uses three fixed columns with 7 dp gaps; each tile fills its cell
                    // width, and SearchPosterCard fixes the tile height at 150 dp.
                    LazyVerticalGrid(
                        columns = GridCells.Fixed(3),
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(7.dp),
                        verticalArrangement = Arrangement.spacedBy(7.dp)
                    ) {
                        // No item key is supplied, so grid items are identified by position; a
                        // click passes the item's id and isSeries flag to onSelectMovie.
                        items(results) { movie ->
                            SearchPosterCard(
                                movie = movie,
                                onClick = { onSelectMovie(movie.id, movie.isSeries) }
                            )
                        }
                    }
                }
            }
        }
    }

    // ── Filter Bottom Sheet (single sheet for all types) ─────────────────────
    if (activeBottomSheet != FilterType.NONE) {
        // Maps the open sheet type to its title, options, current choice and setter. It is rebuilt
        // on every recomposition, so currentSelected always reflects the latest state.
        val sheetConfig = when (activeBottomSheet) {
            FilterType.SORT       -> FilterSheetConfig("Sort by",            SORT_OPTIONS,       selectedSort)       { selectedSort = it }
            FilterType.GENRE      -> FilterSheetConfig("Filter by Genre",    GENRE_OPTIONS,      selectedGenre)      { selectedGenre = it }
            FilterType.CATEGORY   -> FilterSheetConfig("Filter by Type",     CATEGORY_OPTIONS,   selectedCategory)   { selectedCategory = it }
            FilterType.LANGUAGE   -> FilterSheetConfig("Language",           LANGUAGE_OPTIONS,   selectedLanguage)   { selectedLanguage = it }
            FilterType.AGE_RATING -> FilterSheetConfig("Age Rating",         AGE_RATING_OPTIONS, selectedRating)     { selectedRating = it }
            FilterType.SUBTITLES  -> FilterSheetConfig("Subtitles",          SUBTITLE_OPTIONS,   selectedSubtitles)  { selectedSubtitles = it }
            FilterType.ACTOR      -> FilterSheetConfig("Filter by Actor",    ACTOR_OPTIONS,      selectedActor)      { selectedActor = it }
            FilterType.DIRECTOR   -> FilterSheetConfig("Filter by Director", DIRECTOR_OPTIONS,   selectedDirector)   { selectedDirector = it }
            FilterType.YEAR       -> FilterSheetConfig("Filter by Year",     YEAR_OPTIONS,       selectedYear)       { selectedYear = it }
            // Never reached, because the enclosing check excludes NONE; it is there so the when
            // expression covers every FilterType value.
            FilterType.NONE       -> FilterSheetConfig("", emptyList(), "") {}
        }
        // Dismissing the sheet only closes it, and the filter keeps its previous value.
        ModalBottomSheet(
            onDismissRequest = { activeBottomSheet = FilterType.NONE },
            containerColor = flickaSurface
        ) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(start = 20.dp, top = 18.dp, end = 20.dp, bottom = 24.dp)
            ) {
                // ── Header: title + close button ───────────────────────────
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = sheetConfig.title,
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.Bold,
                        color = textPrimary
                    )
                    // The close control closes the sheet without changing the selection, just like
                    // the dismiss path.
                    Box(
                        modifier = Modifier
                            .size(30.dp)
                            .clip(RoundedCornerShape(50))
                            .background(Color.White.copy(alpha = 0.15f))
                            .clickable { activeBottomSheet = FilterType.NONE },
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            imageVector = Icons.Default.Close,
                            contentDescription = "Close",
                            modifier = Modifier.size(17.dp),
                            tint = textPrimary
                        )
                    }
                }
                Spacer(modifier = Modifier.height(14.dp))
                HorizontalDivider(thickness = 0.5.dp, color = flickaCardBorder)
                Spacer(modifier = Modifier.height(4.dp))
                // ── Options list ──────────────────────────────────────────
                LazyColumn(modifier = Modifier.fillMaxWidth().heightIn(max = 420.dp)) {
                    // An option counts as selected by string equality with the current value, so
                    // exactly one row is marked whenever the state holds one of the listed
                    // options.
                    items(sheetConfig.options) { opt ->
                        val isSelected = sheetConfig.currentSelected == opt
                        // Option card with a radio-style marker on the right
                        Surface(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 3.dp)
                                .clickable {
                                    // The setter runs before the sheet closes; both are state
                                    // writes in the same click handler, so the search effect
                                    // restarts with the new value and the sheet disappears on the
                                    // next recomposition.
                                    sheetConfig.onSelect(opt)
                                    activeBottomSheet = FilterType.NONE
                                },
                            shape  = RoundedCornerShape(12.dp),
                            color  = if (isSelected) netflixRed.copy(alpha = 0.12f) else flickaCard,
                            border = if (isSelected) BorderStroke(1.5.dp, netflixRed.copy(alpha = 0.55f))
                                     else BorderStroke(0.5.dp, flickaCardBorder)
                        ) {
                            Row(
                                modifier          = Modifier.padding(horizontal = 16.dp, vertical = 13.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.SpaceBetween
                            ) {
                                Text(
                                    text  = opt,
                                    style = MaterialTheme.typography.bodyMedium,
                                    color = textPrimary,
                                    fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
                                    modifier = Modifier.weight(1f)
                                )
                                // A radio-style marker: the selected row gets a filled red circle
                                // with a white check and no outline, and other rows get an empty
                                // circle with a translucent outline.
                                Box(
                                    modifier = Modifier
                                        .size(24.dp)
                                        .clip(CircleShape)
                                        .background(if (isSelected) netflixRed else Color.Transparent)
                                        .border(
                                            1.dp,
                                            if (isSelected) Color.Transparent else textPrimary.copy(alpha = 0.6f),
                                            CircleShape
                                        ),
                                    contentAlignment = Alignment.Center
                                ) {
                                    if (isSelected) {
                                        Icon(
                                            imageVector        = Icons.Default.Check,
                                            contentDescription = "Selected",
                                            tint               = Color.White,
                                            modifier           = Modifier.size(14.dp)
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * A pill-shaped clickable label: active pills are filled red with bold white text and no border,
 * and inactive ones are transparent with a thin border and primary-coloured text.
 */
@Composable
internal fun FilterChipPill(label: String, isActive: Boolean, onClick: () -> Unit) {
    val pillShape = RoundedCornerShape(20.dp)
    val bg = if (isActive) netflixRed else Color.Transparent
    // A null border leaves the active pill without an outline, so its red fill defines its edge.
    val border = if (isActive) null else BorderStroke(1.dp, flickaCardBorder)

    Surface(
        modifier  = Modifier.clickable { onClick() },
        shape     = pillShape,
        color     = bg,
        border    = border
    ) {
        Text(
            text     = label,
            color    = if (isActive) Color.White else textPrimary,
            fontSize = 12.sp,
            fontWeight = if (isActive) FontWeight.Bold else FontWeight.Medium,
            maxLines = 1,
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 7.dp)
        )
    }
}

// ── Poster card ───────────────────────────────────────────────────────────────
@Composable
internal fun SearchPosterCard(movie: MovieItem, onClick: () -> Unit) {
    // The tile is 150 dp tall and takes its width from the grid cell. Clipping comes before the
    // background and click, so both the card colour and the click ripple follow the rounded
    // corners.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(150.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(flickaCard)
            .clickable { onClick() }
    ) {
        // formatPosterUrl turns posterPath into the image model, and Crop fills the fixed tile,
        // trimming whatever overflows; the flickaCard background shows wherever no image is drawn.
        AsyncImage(
            model = formatPosterUrl(movie.posterPath),
            contentDescription = movie.title,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
        // DJ name badge top-left
        if (!movie.djName.isNullOrBlank()) {
            // The badge is shown only when djName has non-blank text; it is declared after the
            // image in the Box, so it is drawn on top of the poster.
            Surface(
                modifier = Modifier.align(Alignment.TopStart),
                shape = RoundedCornerShape(bottomEnd = 4.dp),
                color = Color.Black.copy(alpha = 0.75f)
            ) {
                // The !! relies on the isNullOrBlank check just above, which has already excluded
                // null.
                Text(movie.djName!!, fontSize = 8.sp, fontWeight = FontWeight.Bold,
                    color = flickaGold, modifier = Modifier.padding(horizontal = 4.dp, vertical = 1.dp))
            }
        }
        // Title bottom
        Box(
            modifier = Modifier.fillMaxWidth().align(Alignment.BottomCenter)
                .background(Color.Black.copy(alpha = 0.6f))
                .padding(horizontal = 4.dp, vertical = 2.dp)
        ) {
            // The title sits in a translucent black band along the bottom and is cut to one line
            // with an ellipsis, so long titles do not grow the fixed-height tile.
            Text(movie.title, fontSize = 10.sp, fontWeight = FontWeight.Medium,
                color = Color.White,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}
