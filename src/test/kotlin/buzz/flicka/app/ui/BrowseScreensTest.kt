package buzz.flicka.app.ui

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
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
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Search and Trailers through MainActivity, on a catalogue written into the Firestore stand-in:
 * Film 01..24, then Storm Rising (DJ Afro, 2023), Calm Waters (2025) and the series Night Storm
 * (DJ Smith, 2024), newest first in that order.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h3000dp")
class BrowseScreensTest {

    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    @After
    fun closeActivities() = scenarios.forEach { it.close() }

    @get:Rule
    val compose = createEmptyComposeRule()

    private val named = listOf("Storm Rising", "Calm Waters", "Night Storm")

    @Before
    fun setUp() {
        FirebaseAuth.resetForTests()
        FirebaseFirestore.resetForTests()
        LocalBackend.url
        // The repository keeps its catalogue and trailers in its companion for the whole process.
        val companion = CatalogueRepository::class.java
        fun field(name: String) = companion.getDeclaredField(name).apply { isAccessible = true }
        for (name in listOf("cachedMovies", "cachedSeries", "cachedTrailers")) field(name).set(null, null)
        field("isAssetsLoaded").setBoolean(null, false)
        for (name in listOf("latestFirestoreMovies", "latestFirestoreSeries")) field(name).set(null, emptyList<Any>())
        runBlocking {
            val movies = FirebaseFirestore.getInstance().collection("movies")
            for (i in 1..24) movies.document("f$i").set(mapOf("title" to "Film %02d".format(i), "poster" to "f$i.jpg", "publishedAt" to Timestamp(1000L + i, 0))).await()
            movies.document("m1").set(mapOf("title" to "Storm Rising", "poster" to "m1.jpg", "djName" to "DJ Afro", "year" to "2023", "publishedAt" to Timestamp(2, 0))).await()
            movies.document("m2").set(mapOf("title" to "Calm Waters", "poster" to "m2.jpg", "year" to "2025", "publishedAt" to Timestamp(1, 0))).await()
            movies.document("s1").set(mapOf("title" to "Night Storm", "poster" to "s1.jpg", "djName" to "DJ Smith", "year" to "2024", "contentType" to "dj_series")).await()
        }
    }

    @After
    fun tearDown() {
        LocalBackend.server.liveTrailers = emptyList()
    }

    private fun open(route: String) {
        ActivityScenario.launch(MainActivity::class.java).also { scenarios += it }
        compose.waitUntil(15_000) { AppNavigationManager.currentRoute == "home" }
        AppNavigationManager.navigateTo(route)
    }

    private fun has(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(text: String) = compose.waitUntil(10_000) { has(text) }

    /** Waits until exactly these of the three named titles are on screen. */
    private fun shown(vararg titles: String) = compose.waitUntil(10_000) { named.all { has(it) == (it in titles) } }

    private fun opensDetails(title: String) {
        compose.onAllNodes(hasText(title)).onFirst().performClick()
        compose.waitUntil(5_000) { AppNavigationManager.currentRoute?.startsWith("details") == true }
    }

    private fun choose(chip: String, option: String) {
        compose.onNodeWithText(chip).performClick()
        compose.onNodeWithText(option).performClick()
    }

    /** The named titles in reading order of the grid. */
    private fun order() = named.sortedWith(compareBy(
        { compose.onNodeWithText(it).fetchSemanticsNode().boundsInRoot.top },
        { compose.onNodeWithText(it).fetchSemanticsNode().boundsInRoot.left }))

    @Test
    fun searchTextFiltersAndSortsNarrowAndOrderTheResultsAndClearingBringsThemBack() {
        open("search")
        compose.waitUntil(10_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        shown(*named.toTypedArray())
        compose.onNode(hasSetTextAction()).performTextInput("storm")
        shown("Storm Rising", "Night Storm")
        compose.onNode(hasSetTextAction()).performTextClearance()
        shown(*named.toTypedArray())

        choose("Type ▾", "Series")
        shown("Night Storm")
        choose("Type Series", "DJ Dubs")
        shown("Storm Rising", "Night Storm")
        choose("Type DJ Dubs", "All Types")
        shown(*named.toTypedArray())

        // Filters that nothing in this catalogue passes: each empties the results, and Clear filters brings them back.
        for ((chip, option) in listOf("Genres ▾" to "Comedy", "Language ▾" to "Hindi", "★ Ratings" to "U",
                "Subtitles ▾" to "Swahili", "Actors ▾" to "Jet Li", "Directors ▾" to "Christopher Nolan", "Year ▾" to "2025")) {
            choose(chip, option)
            waitFor("No results found")
            compose.onNodeWithText("Clear filters").performClick()
            shown(*named.toTypedArray())
        }

        choose("⇅ Sort", "Title (A-Z)")
        compose.waitUntil(5_000) { order() == listOf("Calm Waters", "Night Storm", "Storm Rising") }
        choose("⇅ Title (A-Z)", "Newest Releases")
        compose.waitUntil(5_000) { order() == listOf("Calm Waters", "Night Storm", "Storm Rising") }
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
        compose.waitUntil(5_000) { !has("Storm Rising Trailer") }
        compose.onNodeWithText("All").performClick()
        compose.onNodeWithText("Storm Rising Trailer").performClick()
        compose.onNodeWithText("View Details").performClick()
        compose.waitUntil(5_000) { AppNavigationManager.currentRoute?.startsWith("details") == true }
    }
}
