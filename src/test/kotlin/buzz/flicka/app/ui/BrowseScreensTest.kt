package buzz.flicka.app.ui

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import buzz.flicka.app.LocalBackend
import buzz.flicka.app.MainActivity
import buzz.flicka.app.data.catalogue.CatalogueRepository
import buzz.flicka.app.ui.navigation.AppNavigationManager
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The browse screens through MainActivity, on a catalogue written into the Firestore stand-in:
 * Film 01..24, then Storm Rising (DJ Afro, 2023), Calm Waters (2024) and the series Night Storm
 * (DJ Smith, 2025), newest first in that order, the three named ones with their genres, language,
 * age rating, subtitles, cast and director. Screens read the catalogue once when they open, so
 * each test first waits until the Firestore snapshot has reached the repository.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h3000dp")
class BrowseScreensTest {

    /**
     * Every activity a test launches is closed after it.
     */
    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    @After
    fun closeActivities() = scenarios.forEach { it.close() }

    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Reads the private companion fields that hold the repository's process-wide state.
     */
    private fun field(name: String) = CatalogueRepository::class.java.getDeclaredField(name).apply { isAccessible = true }

    /**
     * Only these three carry filterable fields, so filter and order checks look at them alone.
     */
    private val named = listOf("Storm Rising", "Calm Waters", "Night Storm")

    @Before
    fun setUp() {
        FirebaseAuth.resetForTests()
        FirebaseFirestore.resetForTests()
        // Must run before MainActivity first reaches the network client.
        LocalBackend.url
        // The repository keeps its catalogue and trailers in its companion for the whole process.
        for (name in listOf("cachedMovies", "cachedSeries", "cachedTrailers")) field(name).set(null, null)
        field("isAssetsLoaded").setBoolean(null, false)
        for (name in listOf("latestFirestoreMovies", "latestFirestoreSeries", "latestFirestoreShows")) field(name).set(null, emptyList<Any>())
        runBlocking {
            val movies = FirebaseFirestore.getInstance().collection("movies")
            // Film 01..24 get publishedAt 1001..1024, all newer than Storm Rising (2) and Calm
            // Waters (1). "%02d" pads each number to two digits.
            for (i in 1..24) movies.document("f$i").set(mapOf("title" to "Film %02d".format(i), "poster" to "f$i.jpg", "publishedAt" to Timestamp(1000L + i, 0))).await()
            movies.document("m1").set(mapOf("title" to "Storm Rising", "poster" to "m1.jpg", "djName" to "DJ Afro", "year" to "2023", "publishedAt" to Timestamp(2, 0),
                "genres" to listOf("Action", "Thriller"), "language" to "Hindi", "ageRating" to "UA 7+", "subtitles" to listOf("Swahili"), "cast" to listOf("Jet Li"), "director" to "John Woo")).await()
            // Calm Waters uses a single "genre" field while the others use a "genres" list; the
            // Drama filter row expects it to be found.
            movies.document("m2").set(mapOf("title" to "Calm Waters", "poster" to "m2.jpg", "year" to "2024", "publishedAt" to Timestamp(1, 0),
                "genre" to "Drama", "ageRating" to "U", "cast" to listOf("Keanu Reeves"), "director" to "Christopher Nolan")).await()
            // The dj_series type puts this title in cachedSeries, giving 26 movies and 1 series.
            movies.document("s1").set(mapOf("title" to "Night Storm", "poster" to "s1.jpg", "djName" to "DJ Smith", "year" to "2025", "contentType" to "dj_series",
                "genres" to listOf("Comedy"), "language" to "Tamil", "subtitles" to listOf("English", "Swahili"), "cast" to listOf("Jet Li", "Will Smith"), "director" to "Jackie Chan")).await()
        }
    }

    @After
    fun tearDown() {
        // Clears the trailers that the trailers test sets, so they do not leak into later tests.
        LocalBackend.server.liveTrailers = emptyList()
    }

    private fun open(route: String, clockStopped: Boolean = false) {
        ActivityScenario.launch(MainActivity::class.java).also { scenarios += it }
        compose.waitUntil(15_000) { AppNavigationManager.currentRoute == "home" }
        // Calling waitForIdle on each poll lets pending snapshot work settle. The sizes 26 (24
        // films plus two movies) and 1 (Night Storm) mean all seeded documents have arrived.
        compose.waitUntil(15_000) { compose.waitForIdle(); (field("cachedMovies").get(null) as List<*>?)?.size == 26 && (field("cachedSeries").get(null) as List<*>?)?.size == 1 }
        // Set before navigating, so a stopped clock also covers the navigation itself.
        compose.mainClock.autoAdvance = !clockStopped
        AppNavigationManager.navigateTo(route)
        // Only a change away from home is checked, since routes such as genre/All carry arguments.
        compose.waitUntil(5_000) { compose.waitForIdle(); AppNavigationManager.currentRoute != "home" }
        // Past the navigation's cross-fade, which leaves Home composed until it ends.
        if (clockStopped) compose.mainClock.advanceTimeBy(2_000)
    }

    /**
     * hasText matches whole text only, because substring is false by default, so "Storm" alone
     * would not match "Storm Rising".
     */
    private fun has(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(text: String) = compose.waitUntil(10_000) { has(text) }

    /** Waits until exactly these of the three named titles are on screen. */
    private fun shown(vararg titles: String) = compose.waitUntil(10_000) { named.all { has(it) == (it in titles) } }

    private fun opensDetails(title: String) {
        // A title can appear on more than one node, so the first is tapped.
        compose.onAllNodes(hasText(title)).onFirst().performClick()
        compose.waitUntil(5_000) { AppNavigationManager.currentRoute?.startsWith("details") == true }
    }

    private fun choose(chip: String, option: String) {
        // The chip's label changes with the choice, so callers pass its current text, such as
        // "Type Series" after choosing Series.
        compose.onNodeWithText(chip).performClick()
        // The sheet's option list (the newest window's) brings the option into view first
        compose.onAllNodes(hasScrollToNodeAction()).onLast().performScrollToNode(hasText(option))
        compose.onNodeWithText(option).performClick()
    }

    /** The named titles in reading order of the grid. */
    private fun order() = named.sortedWith(compareBy(
        { compose.onNodeWithText(it).fetchSemanticsNode().boundsInRoot.top },
        { compose.onNodeWithText(it).fetchSemanticsNode().boundsInRoot.left }))

    /**
     * The test keeps going on one screen. Each filter is applied and then reset before the next,
     * so every narrowing is checked against all three titles.
     */
    @Test
    fun searchTextFiltersAndSortsNarrowAndOrderTheResultsAndClearingBringsThemBack() {
        open("search")
        compose.waitUntil(10_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        // shown also requires the other named titles to be absent: shown("Night Storm") waits
        // until Storm Rising and Calm Waters are gone.
        shown(*named.toTypedArray())
        // "storm" is expected to match Storm Rising and Night Storm, regardless of case.
        compose.onNode(hasSetTextAction()).performTextInput("storm")
        shown("Storm Rising", "Night Storm")
        compose.onNode(hasSetTextAction()).performTextClearance()
        shown(*named.toTypedArray())

        choose("Type ▾", "Series")
        shown("Night Storm")
        // DJ Dubs is expected to keep the two titles that have a djName.
        choose("Type Series", "DJ Dubs")
        shown("Storm Rising", "Night Storm")
        choose("Type DJ Dubs", "All Types")
        shown(*named.toTypedArray())

        // Each filter (chip, option, its reset option) narrows to the titles whose documents carry it.
        for (row in listOf(listOf("Genres ▾", "Drama", "All Genres", "Calm Waters"), listOf("Language ▾", "Hindi", "All Languages", "Storm Rising"),
                listOf("★ Ratings", "U", "All Ratings", "Calm Waters"), listOf("Subtitles ▾", "Swahili", "No Filter", "Storm Rising", "Night Storm"),
                listOf("Actors ▾", "Jet Li", "All Actors", "Storm Rising", "Night Storm"), listOf("Directors ▾", "Christopher Nolan", "All Directors", "Calm Waters"),
                listOf("Directors ▾", "Jackie Chan (Director)", "All Directors", "Night Storm"),
                listOf("Year ▾", "2025", "All Years", "Night Storm"))) {
            choose(row[0], row[1])
            shown(*row.drop(3).toTypedArray())
            // Reopens the chip under its new label, built from the label's first word and the
            // option. "Genres ▾" with "Drama" gives "Genres Drama", and "★ Ratings" with "U" gives
            // "★ U".
            choose(row[0].substringBefore(' ') + " " + row[1], row[2])
            shown(*named.toTypedArray())
        }
        // Comedy (only Night Storm) and Hindi (only Storm Rising) share no title, so both filters
        // together leave none.
        choose("Genres ▾", "Comedy")
        choose("Language ▾", "Hindi")
        waitFor("No results found")
        compose.onNodeWithText("Clear filters").performClick()
        shown(*named.toTypedArray())

        choose("⇅ Sort", "Title (A-Z)")
        // Alphabetical order; order() compares the nodes' top edges, then their left edges.
        compose.waitUntil(5_000) { order() == listOf("Calm Waters", "Night Storm", "Storm Rising") }
        choose("⇅ Title (A-Z)", "Newest Releases")
        // The expected order follows the year fields 2025, 2024 and 2023.
        compose.waitUntil(5_000) { order() == listOf("Night Storm", "Calm Waters", "Storm Rising") }
        opensDetails("Night Storm")
    }

    @Test
    fun trailersLoadLiveOnesFilterByGenreAndPlayInPlaceThenOpenDetails() {
        LocalBackend.server.liveTrailers = listOf(
            mapOf("id" to "m1", "title" to "Storm Rising Trailer", "genre" to "Action", "videoUrl" to "${LocalBackend.url}t.mp4"),
            mapOf("id" to "t2", "title" to "Love Song Trailer", "genre" to "Romance"),
        )
        open("trailers")
        waitFor("Love Song Trailer")
        waitFor("Storm Rising Trailer")
        compose.onNodeWithText("Romance").performClick()
        // The Romance chip should drop the Action trailer.
        compose.waitUntil(5_000) { !has("Storm Rising Trailer") }
        compose.onNodeWithText("All").performClick()
        // Tapping the trailer plays it on the same screen, which then offers View Details.
        compose.onNodeWithText("Storm Rising Trailer").performClick()
        compose.onNodeWithText("View Details").performClick()
        compose.waitUntil(5_000) { AppNavigationManager.currentRoute?.startsWith("details") == true }
    }

    /**
     * With the clock stopped: advances it until [condition] holds. The genre grid's next-page
     * spinner animates for as long as a page is left, so Compose never goes idle there; on Discover
     * a tap on a genre with the clock running was at times lost (the screen showed all titles after).
     */
    private fun stepUntil(condition: () -> Boolean) = compose.waitUntil(10_000) { compose.mainClock.advanceTimeBy(50); condition() }

    private fun clickAndStep(text: String) {
        compose.onNodeWithText(text).performClick()
        // With the clock stopped, 300 ms of advance lets the tap's effects be composed.
        compose.mainClock.advanceTimeBy(300)
    }

    @Test
    fun discoverGenreNarrowsTheTitlesAndATitleOpensDetails() {
        open("discover", clockStopped = true)
        // Film 24 is the newest title, and Thriller comes only from Storm Rising's genres.
        stepUntil { has("Film 24") && has("Thriller") }
        clickAndStep("Thriller")
        // Only Storm Rising has Thriller, so the count should read 1 and Film 24 should be gone.
        stepUntil { has("1 Titles Found") && has("Storm Rising") && !has("Film 24") }
        compose.onNodeWithText("Storm Rising").performClick()
        stepUntil { AppNavigationManager.currentRoute?.startsWith("details") == true }
    }

    @Test
    @Config(qualifiers = "w400dp-h1000dp")
    fun genreCollectionTogglesTypeGenreSearchSortAndPages() {
        // The smaller screen height in this test's Config leaves part of the grid unseen.
        open("genre/All", clockStopped = true)
        // 27 titles, a page of 24 first: the rest (Storm Rising...) come once the grid's end is reached.
        stepUntil { has("27 titles") && has("Film 24") }
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(27)
        stepUntil { has("Storm Rising") && has("Night Storm") }
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
        clickAndStep("Series")
        // Night Storm is the only series, so the count drops to 1.
        stepUntil { has("1 titles") && has("Night Storm") && !has("Film 01") }
        // Several nodes read "All", and the first is tapped to reset the type.
        compose.onAllNodes(hasText("All")).onFirst().performClick()
        clickAndStep("Thriller")
        stepUntil { has("1 titles") && has("Storm Rising") && !has("Night Storm") }
        // A second tap on Thriller turns the genre off again.
        clickAndStep("Thriller")
        // Matches the search icon by its content description while skipping any node whose text is
        // "Search".
        compose.onNode(hasContentDescription("Search") and !hasText("Search")).performClick()
        compose.mainClock.advanceTimeBy(300)
        compose.onNode(hasSetTextAction()).performTextInput("storm")
        // "storm" is expected to match two titles: Storm Rising and Night Storm.
        stepUntil { has("2 titles") }
        clickAndStep("Title A–Z")
        // In A–Z order Night Storm sits to the left of Storm Rising in the same row.
        stepUntil { compose.onNodeWithText("Night Storm").fetchSemanticsNode().boundsInRoot.left < compose.onNodeWithText("Storm Rising").fetchSemanticsNode().boundsInRoot.left }
        compose.onAllNodes(hasText("Night Storm")).onFirst().performClick()
        stepUntil { AppNavigationManager.currentRoute?.startsWith("details") == true }
    }

    @Test
    fun comingSoonListsUpcomingTitlesAndRemindMeMarksOne() {
        open("coming_soon")
        // The movies after the newest 20: Film 04..01, Storm Rising, Calm Waters.
        compose.waitUntil(10_000) { has("Film 04") && has("Coming November 7") && has("Storm Rising") }
        // Film 05 is among the newest 20, so it is expected to be absent.
        assertFalse(has("Film 05"))
        compose.onAllNodes(hasText("Remind Me")).onFirst().performClick()
        // One tap should mark exactly one title as reminded.
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Reminded")).fetchSemanticsNodes().size == 1 }
    }
}
