/*
 * Draws the parts of the home page: the full-width featured title, horizontal rails for continue
 * watching, saved titles, series and DJs, the category chips and grid, the drawer menu and the top
 * bar. Every composable takes its data and callbacks as parameters and keeps no state. Playing,
 * saving, choosing a category and navigating therefore all go out through those callbacks. The
 * rails share SectionHeader for their title and "See all" link. Several of them pass helper
 * objects built from their list to supply the lazy list's keys, content types and item content.
 */
package buzz.flicka.app.ui.home

import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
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
import buzz.flicka.app.data.model.DJItem
import buzz.flicka.app.data.model.MovieItem
import buzz.flicka.app.data.model.WatchProgressItem
import buzz.flicka.app.ui.common.formatPosterUrl
import buzz.flicka.app.ui.navigation.Screen
import buzz.flicka.app.ui.theme.flickaCard
import buzz.flicka.app.ui.theme.flickaCardBorder
import buzz.flicka.app.ui.theme.netflixRed
import buzz.flicka.app.ui.theme.textPrimary
import buzz.flicka.app.ui.theme.textSecondary
import coil.compose.AsyncImage

/** Chips of the category filter; "All" shows every movie (its View all opens "Popular"). */
internal val TENDANCES_CATEGORIES = listOf("All", "Action", "Comedy", "Drama", "Thriller", "Horror", "Romance", "Sci-Fi")

/** Title of a rail with its "See all" link. */
@Composable
private fun SectionHeader(title: String, onViewAll: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(start = 16.dp, end = 4.dp, top = 20.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 lets the title take the width the link leaves, which pushes "See all" to the
        // end of the row.
        Text(title, Modifier.weight(1f), color = textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        TextButton(onClick = onViewAll) { Text("See all", color = netflixRed, fontSize = 13.sp) }
    }
}

/** Loading placeholder of one carousel: its title above a shimmer row. */
@Composable
internal fun LazyItemScope.CarouselSkeleton(label: String) {
    // CarouselShimmerRow is a LazyItemScope extension, which is why this function needs that
    // receiver and can only be called inside a lazy list item.
    Column {
        Text(label, Modifier.padding(16.dp), color = textSecondary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        CarouselShimmerRow()
    }
}

/** The featured title in full width, with play, my-list and, for an eligible user, the trial offer. */
@Composable
internal fun FeaturedHeroCarousel(
    activeHero: MovieItem?,
    heroMovies: List<MovieItem>,
    currentIndex: Int,
    isSaved: Boolean,
    isEligibleForTrial: Boolean,
    onToggleWatchlist: (String) -> Unit,
    onSelectMovie: (MovieItem) -> Unit,
    onPlayMovie: (MovieItem) -> Unit,
    onStartTrial: () -> Unit,
) {
    // The fixed 520 dp black box is drawn even when activeHero is null, so the space keeps its
    // height before any title arrives; the early return only leaves it empty.
    Box(Modifier.fillMaxWidth().height(520.dp).background(Color.Black)) {
        if (activeHero == null) return@Box
        // The backdrop is preferred, and the poster is used when the backdrop is null. Tapping the
        // image, like tapping the title, passes the title to onSelectMovie.
        AsyncImage(
            model = formatPosterUrl(activeHero.backdropPath ?: activeHero.posterPath),
            contentDescription = activeHero.title,
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxSize().clickable { onSelectMovie(activeHero) },
        )
        // Drawn after the image so that it lies on top, fading to black toward the bottom where
        // the text and buttons sit.
        Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black))))
        Column(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Both the badge above the title and the trial link below the buttons show only for an
            // eligible user.
            if (isEligibleForTrial) {
                Surface(color = Color.White, shape = RoundedCornerShape(4.dp), content = SpecialOfferBadgeLabel)
                Spacer(Modifier.height(8.dp))
            }
            Text(
                activeHero.title,
                Modifier.clickable { onSelectMovie(activeHero) },
                color = textPrimary, fontSize = 28.sp, fontWeight = FontWeight.Black, maxLines = 2,
            )
            // A title without a DJ name skips this line entirely instead of showing an empty one.
            activeHero.djName?.let { Text(it, color = textSecondary, fontSize = 13.sp) }
            Spacer(Modifier.height(12.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Button(
                    onClick = { onPlayMovie(activeHero) },
                    colors = ButtonDefaults.buttonColors(containerColor = Color.White, contentColor = Color.Black),
                ) {
                    Icon(Icons.Default.PlayArrow, null)
                    Text("Play")
                }
                // Sends only the id. isSaved just picks the check or add icon, so the icon changes
                // only when the caller passes a new isSaved.
                OutlinedButton(onClick = { onToggleWatchlist(activeHero.id) }) {
                    Icon(if (isSaved) Icons.Default.Check else Icons.Default.Add, null, tint = textPrimary)
                    Text("My List", color = textPrimary)
                }
            }
            if (isEligibleForTrial) {
                TextButton(onClick = onStartTrial) { Text("Start your free trial", color = netflixRed) }
            }
            // One dot per featured title, the shown one in red.
            Row(Modifier.padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // With three featured titles and currentIndex 1, the middle dot is red and the
                // other two use textSecondary.
                heroMovies.indices.forEach { i ->
                    Box(Modifier.size(6.dp).clip(CircleShape).background(if (i == currentIndex) netflixRed else textSecondary))
                }
            }
        }
    }
}

@Composable
internal fun HomeContinueWatchingSection(
    continueWatchingList: List<WatchProgressItem>,
    onSelectMovie: (String, Boolean) -> Unit,
    onViewAll: () -> Unit,
) {
    SectionHeader("Continue Watching", onViewAll)
    LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // Keyed by contentId, so the list must hold each piece of content at most once, because
        // lazy lists throw on a duplicate key. A tap passes both the id and the isSeries flag, so
        // the caller can tell series from movies.
        items(continueWatchingList, key = { it.contentId }) { item ->
            Column(Modifier.width(160.dp).clickable { onSelectMovie(item.contentId, item.isSeries) }) {
                AsyncImage(
                    model = formatPosterUrl(item.poster),
                    contentDescription = item.title,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxWidth().height(90.dp).clip(RoundedCornerShape(6.dp)).background(flickaCard),
                )
                // The progress lambda reads progressFraction as a fraction: 0 draws an empty track
                // and 1 a full bar.
                LinearProgressIndicator(
                    progress = { item.progressFraction },
                    modifier = Modifier.fillMaxWidth().height(3.dp),
                    color = netflixRed,
                    trackColor = flickaCardBorder,
                )
                Text(item.title, color = textPrimary, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(item.durationLabel, color = textSecondary, fontSize = 11.sp)
            }
        }
    }
}

/** The user's saved titles; the row stays, with its header, when nothing is saved. */
@Composable
internal fun HomeMyListSection(
    mySavedMovies: List<MovieItem>,
    onSelectMovie: (String, Boolean) -> Unit,
    onViewAll: () -> Unit,
) {
    // Reuses NosFilmsSection with its own title, so the saved row looks and behaves the same as
    // that rail.
    NosFilmsSection(title = "My List", items = mySavedMovies, onSelectMovie = onSelectMovie, onViewAll = onViewAll)
}

@Composable
internal fun NosFilmsSection(
    title: String,
    items: List<MovieItem>,
    onSelectMovie: (String, Boolean) -> Unit,
    onViewAll: () -> Unit,
) {
    // Items are keyed by movie id, so each id may appear only once in items. The content type and
    // item content come from helper objects built from the same list.
    SectionHeader(title, onViewAll)
    LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        items(
            items.size,
            key = NosFilmsItemKey({ (it as MovieItem).id }, items),
            contentType = NosFilmsItemContentType(NosFilmsNullContentType, items),
            itemContent = NosFilmsItemContent(items, onSelectMovie),
        )
    }
}

@Composable
internal fun SeriesSection(
    series: List<MovieItem>,
    onMovieSelected: (MovieItem) -> Unit,
    onViewAll: () -> Unit,
) {
    // Unlike the other rails, this callback takes the whole MovieItem rather than an id and a
    // series flag.
    SectionHeader("Popular Series", onViewAll)
    LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        items(
            series.size,
            key = SeriesItemKey({ (it as MovieItem).id }, series),
            contentType = SeriesItemContentType(SeriesNullContentType, series),
            itemContent = SeriesItemContent(series, onMovieSelected),
        )
    }
}

/** Header of the category grid: its title and one chip per category. */
@Composable
internal fun TendancesFilterHeader(
    categories: List<String>,
    selected: String,
    onCategorySelected: (String) -> Unit,
    onViewAll: () -> Unit,
) {
    SectionHeader("Trending", onViewAll)
    LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each chip is keyed by its own label, so the categories must be distinct.
        items(
            categories.size,
            key = TendancesItemKey({ it as String }, categories),
            contentType = TendancesItemContentType(TendancesNullContentType, categories),
        ) { index ->
            val cat = categories[index]
            // This is an exact string match. With selected "Drama" only that chip turns red, and a
            // selected value missing from categories leaves every chip unselected.
            val isSelected = cat == selected
            // RoundedCornerShape(50) rounds the corners by 50 percent, which gives a pill-shaped
            // chip.
            Surface(
                onClick = TendancesCategoryClick(onCategorySelected, cat),
                shape = RoundedCornerShape(50),
                color = if (isSelected) netflixRed else flickaCard,
                content = TendancesCategoryChip(isSelected, cat),
            )
        }
    }
}

/** The movies of the chosen category, three to a row, scrolled with the page. */
@Composable
internal fun MasonryMovieGrid(movies: List<MovieItem>, onSelectMovie: (String, Boolean) -> Unit) {
    // The grid sits in the page's list, so its height needs a bound: 300 dp a row is above any
    // card, and the grid takes only the height of its rows below it.
    val rows = (movies.size + 2) / 3
    // rows is the ceiling of size over three, computed by integer division. 12 movies give
    // (12+2)/3 = 4 rows and a 1200 dp bound, 7 give 3 rows, and an empty list gives 0 rows and a
    // zero bound. With user scrolling off, the outer page list does all the scrolling.
    LazyVerticalGrid(
        columns = GridCells.Fixed(3),
        modifier = Modifier.fillMaxWidth().heightIn(max = (rows * 300).dp).padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        userScrollEnabled = false,
    ) {
        // Built once per grid content pass and invoked for each index with the grid item scope as
        // receiver. No key is given, so cells are tracked by position.
        val content = MasonryItemContent(movies, onSelectMovie)
        items(movies.size, contentType = MasonryContentTypeAt(MasonryNullContentType, movies)) { index ->
            with(content) { invoke(index) }
        }
    }
}

@Composable
internal fun TopDJsRowSection(djs: List<DJItem>, onDjSelected: (String) -> Unit, onViewAll: () -> Unit) {
    SectionHeader("Top DJs", onViewAll)
    LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(14.dp)) {
        // Keyed by DJ id. The avatar URL goes to the image loader unchanged, without
        // formatPosterUrl, and a tap passes only the id.
        items(djs, key = { it.id }) { dj ->
            Column(
                Modifier.width(80.dp).clickable { onDjSelected(dj.id) },
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                AsyncImage(
                    model = dj.avatar,
                    contentDescription = dj.name,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.size(72.dp).clip(CircleShape).background(flickaCard),
                )
                Text(dj.name, color = textPrimary, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

/** The drawer's entries: every screen that the bottom bar does not hold. */
private val DRAWER_ENTRIES = listOf(
    "Home" to Screen.Home.route,
    "Discover" to Screen.Discover.route,
    "Coming Soon" to Screen.ComingSoon.route,
    "Trailers" to Screen.Trailers.route,
    "DJs" to Screen.DJs.route,
    "Community" to Screen.Community.route,
    "My List" to Screen.Watchlist.route,
    "My Flicka" to Screen.MyFlicka.route,
    "Notifications" to Screen.Notifications.route,
    "Purchase History" to Screen.PurchaseHistory.route,
    "Settings" to Screen.Settings.route,
)

@Composable
internal fun DrawerMenuContent(onNavigateAndClose: (String) -> Unit, onClose: () -> Unit) {
    // The close button calls onClose alone, while every entry below goes through
    // onNavigateAndClose with its route.
    Row(Modifier.fillMaxWidth().statusBarsPadding().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
        Text("FLICKA", Modifier.weight(1f), color = netflixRed, fontSize = 24.sp, fontWeight = FontWeight.Black)
        IconButton(onClick = onClose, content = DrawerCloseIcon)
    }
    LazyColumn {
        // Each pair is destructured into the label shown and the route handed to
        // onNavigateAndClose; entries appear in DRAWER_ENTRIES order.
        items(DRAWER_ENTRIES) { (label, route) ->
            Text(
                label,
                Modifier.fillMaxWidth().clickable { onNavigateAndClose(route) }.padding(horizontal = 24.dp, vertical = 14.dp),
                color = textPrimary,
                fontSize = 16.sp,
            )
        }
        // Added as its own item after all the entries, so the 32 dp gap is the last thing the list
        // scrolls to.
        item(content = DrawerBottomSpacer)
    }
}

/** The bar over the hero: menu, logo, search, notifications and the account avatar (or sign in). */
@Composable
internal fun NetflixTopNav(
    onMenuClick: () -> Unit,
    onNavigate: (String) -> Unit,
    avatarColor: Color,
    initial: String,
    isLoggedIn: Boolean,
) {
    // The background fades from 70 percent opaque black at the top to transparent below.
    Row(
        Modifier.fillMaxWidth()
            .background(Brush.verticalGradient(listOf(Color.Black.copy(alpha = 0.7f), Color.Transparent)))
            .statusBarsPadding().padding(horizontal = 4.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onMenuClick) { Icon(Icons.Default.Menu, "Menu", tint = textPrimary) }
        Text("FLICKA", Modifier.weight(1f), color = netflixRed, fontSize = 22.sp, fontWeight = FontWeight.Black)
        // Search and Notifications both go out through onNavigate with fixed routes; only the menu
        // button uses its own callback.
        IconButton(onClick = { onNavigate(Screen.Search.route) }) { Icon(Icons.Default.Search, "Search", tint = textPrimary) }
        IconButton(onClick = { onNavigate(Screen.Notifications.route) }) {
            Icon(Icons.Default.Notifications, "Notifications", tint = textPrimary)
        }
        // A logged-in user gets a circle in avatarColor showing their initial, which opens the
        // Account route. Anyone else gets a Sign in link to the route built by
        // Screen.Auth.createRoute().
        if (isLoggedIn) {
            Box(
                Modifier.padding(end = 8.dp).size(32.dp).clip(CircleShape).background(avatarColor)
                    .clickable { onNavigate(Screen.Account.route) },
                contentAlignment = Alignment.Center,
            ) { Text(initial, color = Color.White, fontWeight = FontWeight.Bold) }
        } else {
            TextButton(onClick = { onNavigate(Screen.Auth.createRoute()) }) { Text("Sign in", color = textPrimary) }
        }
    }
}
