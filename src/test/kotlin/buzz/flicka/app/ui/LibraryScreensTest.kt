package buzz.flicka.app.ui

import android.os.Looper.getMainLooper
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import buzz.flicka.app.data.catalogue.CatalogueRepository
import buzz.flicka.app.ui.community.CommunityScreen
import buzz.flicka.app.ui.djs.DJProfileScreen
import buzz.flicka.app.ui.djs.DJsScreen
import buzz.flicka.app.ui.myflicka.MyFlickaScreen
import buzz.flicka.app.ui.watchlist.WatchlistScreen
import buzz.flicka.app.withComponentActivity
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** DJs, a DJ's profile, Community, My Flicka and the watchlist on titles written into the Firestore stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp")
class LibraryScreensTest {
    private val compose = createComposeRule()

    @get:Rule
    val rules = withComponentActivity(compose)

    private var opened: Pair<String, Boolean>? = null
    private val open: (String, Boolean) -> Unit = { id, isSeries -> opened = id to isSeries }

    @Before
    fun setUp() {
        FirebaseAuth.resetForTests()
        FirebaseFirestore.resetForTests()
        // The repository keeps its catalogue in its companion for the whole process.
        val companion = CatalogueRepository::class.java
        for (name in listOf("cachedMovies", "cachedSeries")) field(companion, name).set(null, null)
        field(companion, "isAssetsLoaded").setBoolean(null, false)
        for (name in listOf("latestFirestoreMovies", "latestFirestoreSeries")) field(companion, name).set(null, emptyList<Any>())
        put("movies", "dj-1", mapOf("title" to "The Raid", "djName" to "DJ Smith"))
        put("movies", "dj-2", mapOf("title" to "Rambo", "djName" to "DJ Afro"))
        put("movies", "dj-3", mapOf("title" to "Vikings", "contentType" to "dj_series", "djName" to "DJ Smith",
            "parts" to listOf(mapOf("videoId" to "v1", "name" to "Episode 1"))))
        runBlocking { CatalogueRepository().getAllMovies() }
    }

    private fun field(owner: Class<*>, name: String) = owner.getDeclaredField(name).apply { isAccessible = true }

    private fun put(collection: String, id: String, data: Map<String, Any?>) {
        runBlocking { FirebaseFirestore.getInstance().collection(collection).document(id).set(data).await() }
        shadowOf(getMainLooper()).idle()
    }

    /** Signs in with Rambo on the watchlist and Vikings half watched. */
    private fun signInWithLibrary() = runBlocking {
        val uid = FirebaseAuth.getInstance().createUserWithEmailAndPassword("viewer@example.com", "secret123").await().user!!.uid
        put("watchlists", "${uid}_dj-2", mapOf("userId" to uid, "contentId" to "dj-2"))
        CatalogueRepository().saveWatchProgress("dj-3", "dj_series", "dj-3_part_v1", 600_000L, 1_200_000L)
    }

    private fun waitForText(text: String) = compose.waitUntil(30_000) {
        compose.onAllNodes(hasText(text, substring = true) or hasContentDescription(text)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun djsListOpensAProfile() {
        var djId: String? = null
        compose.setContent { DJsScreen(onDJClick = { djId = it }, onNavigate = {}) }
        waitForText("DJ Smith")
        compose.onNodeWithText("DJ Smith").performClick()
        assertEquals("dj-smith", djId)
    }

    @Test
    fun djProfileShowsItsTitlesFiltersAndOpensDetails() {
        compose.setContent { DJProfileScreen("dj-smith", onSelectMovie = open, onBack = {}, onNavigate = {}) }
        waitForText("The Raid")
        compose.onNodeWithText("Vikings").assertExists()
        compose.onNodeWithText("Rambo").assertDoesNotExist()
        compose.onNodeWithText("Series").performClick()
        compose.onNodeWithText("The Raid").assertDoesNotExist()
        compose.onNodeWithText("Vikings").performClick()
        assertEquals("dj-3" to true, opened)
    }

    @Test
    fun communitySectionsShowTheirTitlesAndATapOpensDetails() {
        compose.setContent { CommunityScreen(onItemClick = open, onNavigate = {}) }
        waitForText("Rambo")
        for (section in listOf("Trending Right Now", "New This Week", "Most Viewed")) {
            compose.onNodeWithText(section, substring = true).assertExists()
        }
        compose.onNodeWithText("The Raid").assertExists()
        compose.onNodeWithText("Vikings").performClick()
        assertEquals("dj-3" to true, opened)
    }

    @Test
    fun myFlickaTabsShowTheirTitles() {
        signInWithLibrary()
        compose.setContent { MyFlickaScreen(onSelectMovie = open, onNavigate = {}) }
        waitForText("Rambo")
        compose.onNodeWithText("Vikings").assertDoesNotExist()
        compose.onNodeWithText("Continue Watching").performClick()
        waitForText("Vikings")
        compose.onNodeWithText("Rambo").assertDoesNotExist()
        compose.onNodeWithText("Vikings").performClick()
        assertEquals("dj-3" to true, opened)
    }

    @Test
    fun watchlistListsRemovesContinuesAndAsksASignedOutUserToSignIn() {
        signInWithLibrary()
        compose.setContent { WatchlistScreen(onSelectMovie = open, onNavigate = {}) }
        waitForText("Rambo")
        compose.onNodeWithContentDescription("Remove from list").performClick()
        compose.onNodeWithContentDescription("Rambo").assertDoesNotExist()
        assertTrue(CatalogueRepository().watchlistIds.isEmpty())
        compose.onNodeWithText("Continue Watching").performClick()
        waitForText("Vikings")
        compose.onNodeWithText("Resume").performClick()
        assertEquals("dj-3" to true, opened)
        FirebaseAuth.getInstance().signOut()
        waitForText("Sign in to save your list")
    }
}
