/*
 * Drives HomeScreen directly in a Compose test against a Firestore seeded by writeCatalogue with
 * three dated movies and one series, then checks the hero, the rails, the category filter, the
 * drawer, pull-to-refresh and the offline banner. The screen's two callbacks append to selected
 * and routes, which the tests read back as the record of what was opened and where it navigated.
 * Helpers write per-user watch progress and watchlist documents keyed "<uid>_<contentId>", and a
 * test must make such writes before showHome if it wants them on the first load.
 */
package buzz.flicka.app.ui.home

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ApplicationProvider
import buzz.flicka.app.ui.theme.FlickaTheme
import buzz.flicka.app.withComponentActivity
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The 3000dp-tall window keeps the lower rails on screen, so their titles can be found by text.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h3000dp")
class HomeScreenTest {
    /**
     * Kept private and handed to withComponentActivity; only the wrapped rule below is registered
     * with JUnit, and setContent and the clock are reached through this reference.
     */
    private val compose = createComposeRule()

    @get:Rule
    val rules = withComponentActivity(compose)

    /**
     * Each opened title as (id, isSeries); duplicates are kept, so the hero test has to use
     * distinct to count different titles.
     */
    private val selected = mutableListOf<Pair<String, Boolean>>()
    /**
     * Every route passed to onNavigate, in call order.
     */
    private val routes = mutableListOf<String>()
    /**
     * A getter, so each use calls getInstance again after the resets in writeCatalogue.
     */
    private val db get() = FirebaseFirestore.getInstance()

    /** The catalogue as the backend writes it: movies (newest first on Home) and a series. */
    @Before
    fun writeCatalogue() {
        // Both backends are reset before seeding, so documents and a signed-in user from an
        // earlier test do not carry into this one.
        FirebaseAuth.resetForTests()
        FirebaseFirestore.resetForTests()
        movie("m1", "Storm Rising", 300)
        movie("m2", "Night Comedy Club", 200)
        movie("m3", "Desert Road", 100)
        db.collection("movies").document("s1").set(mapOf("title" to "Kings Of Nairobi", "poster" to "s1.jpg", "contentType" to "series"))
    }

    /**
     * publishedAt is in seconds: 300, 200 and 100 make m1 the newest and m3 the oldest.
     */
    private fun movie(id: String, title: String, publishedAt: Long) {
        db.collection("movies").document(id).set(mapOf(
            "title" to title, "poster" to "$id.jpg", "contentType" to "movie",
            "publishedAt" to Timestamp(publishedAt, 0),
        ))
    }

    /**
     * Reads currentUser right after the create call, which relies on that call having completed by
     * the time it returns.
     */
    private fun signIn(): String {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("viewer@example.com", "secret1")
        return FirebaseAuth.getInstance().currentUser!!.uid
    }

    /**
     * Saves 600 s watched of 3600 s, leaving 3000 s, which is the "50m left" that
     * railsShowTheirTitles waits for.
     */
    private fun watchProgress(uid: String, contentId: String) {
        db.collection("watch_progress").document("${uid}_$contentId").set(mapOf(
            "userId" to uid, "contentId" to contentId, "contentType" to "movie", "position" to 600L, "duration" to 3600L,
        ))
    }

    private fun saveToMyList(uid: String, contentId: String) {
        db.collection("watchlists").document("${uid}_$contentId").set(mapOf("userId" to uid, "contentId" to contentId))
    }

    /**
     * Waits for Desert Road, the movie with the earliest publishedAt, as the sign that the
     * catalogue has rendered.
     */
    private fun showHome() {
        compose.setContent {
            FlickaTheme { HomeScreen(onSelectMovie = { id, series -> selected += id to series }, onNavigate = { routes += it }) }
        }
        waitForText("Desert Road")
    }

    /**
     * Polls for up to 10 s; waitUntil throws if the text never appears, which fails the test.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Counts every node whose text is exactly this, so a title shown in several rails counts once
     * per rail.
     */
    private fun count(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().size

    @Test
    fun heroShowsTheFeaturedTitlesInTurnAndOpensTheShownOne() {
        showHome()
        // Opens the title the hero shows now, then lets 6.5 s of the test clock pass so the hero
        // has moved on before the second Play.
        compose.onNodeWithText("Play").performClick()
        compose.mainClock.advanceTimeBy(6_500)
        compose.onNodeWithText("Play").performClick()
        // Two featured titles in turn, each opened as what it is (s1 the series).
        assertEquals(2, selected.distinct().size)
        // Each selection must pair a movie id with false or the series id with true.
        assertTrue(selected.all { (id, series) -> id in setOf("m1", "m2", "m3") && !series || id == "s1" && series })
    }

    @Test
    fun railsShowTheirTitles() {
        val uid = signIn()
        // Progress on m3 is what makes Continue Watching appear, and s1 on the watchlist is what
        // makes My List appear.
        watchProgress(uid, "m3")
        saveToMyList(uid, "s1")
        showHome()
        waitForText("50m left")
        for (title in listOf("Continue Watching", "My List", "Popular on Flicka", "Trending", "Top DJs", "Popular Series")) {
            assertTrue(title, count(title) > 0)
        }
        // The saved series shows in my list and in popular series.
        compose.waitUntil(10_000) { count("Kings Of Nairobi") == 2 }
        compose.onAllNodesWithText("Kings Of Nairobi").onFirst().performClick()
        // DJ Afro is not among the seeded documents; its tile must navigate to the profile route
        // without calling onSelectMovie.
        compose.onNodeWithText("DJ Afro").performClick()
        assertEquals(listOf("s1" to true), selected)
        assertEquals(listOf("dj_profile/dj-afro"), routes)
    }

    @Test
    fun choosingACategoryChangesTheGrid() {
        showHome()
        // Counts are taken before filtering because each title may show in several rails as well
        // as the grid.
        val storm = count("Storm Rising")
        val comedy = count("Night Comedy Club")
        compose.onNodeWithText("Comedy").performClick()
        compose.waitForIdle()
        // Choosing Comedy must remove exactly one Storm Rising node and none of Night Comedy
        // Club's.
        assertEquals(storm - 1, count("Storm Rising"))
        assertEquals(comedy, count("Night Comedy Club"))
    }

    @Test
    fun drawerOpensAndItsEntriesNavigate() {
        showHome()
        compose.onNodeWithText("Coming Soon").assertIsNotDisplayed()
        compose.onNodeWithContentDescription("Menu").performClick()
        compose.onNodeWithText("Coming Soon").assertIsDisplayed().performClick()
        assertEquals(listOf("coming_soon"), routes)
    }

    @Test
    fun pullToRefreshReloadsTheCatalogue() {
        val uid = signIn()
        saveToMyList(uid, "s1")
        showHome()
        // My list is read last: once it shows, the signed-in load is over.
        compose.waitUntil(10_000) { count("Kings Of Nairobi") == 2 }
        // Progress is written only after the first load, so Continue Watching must stay absent
        // until a refresh reads the data again.
        watchProgress(uid, "m1")
        compose.onNodeWithText("Continue Watching").assertDoesNotExist()
        // Swipes from the middle of the root to its bottom edge to set off pull-to-refresh.
        compose.onRoot().performTouchInput { swipeDown(startY = centerY, endY = bottom) }
        waitForText("Continue Watching")
    }

    @Test
    fun offlineBannerShowsWhenTheConnectionIsLost() {
        // Gives the active network validated internet before Home starts, so the banner is absent
        // at first.
        val cm = ApplicationProvider.getApplicationContext<Context>().getSystemService(ConnectivityManager::class.java)!!
        val online = ShadowNetworkCapabilities.newInstance()
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, online)
        showHome()
        compose.onNodeWithText("No internet — showing cached content").assertDoesNotExist()
        // Wi-Fi drops while mobile data stays up: still online, until that goes too.
        val wifi = cm.activeNetwork!!
        // A second network handle, distinct from the active one, playing the part of mobile data.
        val mobile = ShadowNetwork.newInstance(2)
        // Each registered callback hears both networks come up and then Wi-Fi go, which leaves one
        // network available.
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(wifi); it.onAvailable(mobile); it.onLost(wifi) }
        compose.waitForIdle()
        compose.onNodeWithText("No internet — showing cached content").assertDoesNotExist()
        // Losing the last network leaves none, and the banner must then appear.
        shadowOf(cm).networkCallbacks.forEach { it.onLost(mobile) }
        waitForText("No internet — showing cached content")
    }
}
