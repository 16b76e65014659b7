/*
 * Composes DetailsScreen on its own for titles written to Firestore. It checks details and similar
 * titles, the access gate on play, the free trial offer, season requests, episode and bulk
 * purchase sheets, the watchlist and share link, and the download gate. The screen sits inside
 * key(shown, generation): show swaps the title and bumps generation, so each call discards the old
 * screen and builds a fresh one that reads Firestore again. setUp clears the Firebase, access,
 * download and catalogue state shared across the process, and the callbacks record plays and
 * sign-in requests in fields the tests poll.
 */
package buzz.flicka.app.ui.details

import android.Manifest
import android.app.Application
import android.content.Intent
import android.os.Looper.getMainLooper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import buzz.flicka.app.LocalBackend
import buzz.flicka.app.core.access.AccessControlRepository
import buzz.flicka.app.data.catalogue.CatalogueRepository
import buzz.flicka.app.data.download.DownloadRepository
import buzz.flicka.app.withComponentActivity
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The details screen's jobs on titles written into the Firestore stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h3000dp")
class DetailsScreenTest {
    /**
     * An Android compose rule, so compose.activity is available for the share test to read the
     * activity it started.
     */
    private val compose = createAndroidComposeRule<ComponentActivity>()

    @get:Rule
    val rules = withComponentActivity(compose)

    private val db = FirebaseFirestore.getInstance()
    /**
     * Title id and whether it is a series; it is snapshot state, so assigning it recomposes the
     * keyed screen.
     */
    private var shown by mutableStateOf("dj-50" to false)
    /**
     * Bumped on each show, so the key changes even when the same title is shown again.
     */
    private var generation by mutableStateOf(0)
    /**
     * Each onPlay call as content id, content type and episode id.
     */
    private val played = mutableListOf<Triple<String, String, String?>>()
    /**
     * How often onSignIn fired; the gate tests wait for it to reach 1.
     */
    private var signInAsked = 0

    @Before
    fun setUp() {
        // The value is discarded; this only makes the first access to LocalBackend.url happen
        // before the stream URL below reads it.
        LocalBackend.url
        FirebaseAuth.resetForTests()
        FirebaseFirestore.resetForTests()
        AccessControlRepository.clearCache()
        DownloadRepository.items.clear()
        val companion = CatalogueRepository::class.java
        // Kotlin stores companion properties as static fields on the outer class, so they are set
        // with a null receiver. These lines put the catalogue caches back to null, false and empty
        // so titles loaded by an earlier test do not carry over.
        for (name in listOf("cachedMovies", "cachedSeries")) field(companion, name).set(null, null)
        field(companion, "isAssetsLoaded").setBoolean(null, false)
        for (name in listOf("latestFirestoreMovies", "latestFirestoreSeries", "latestFirestoreShows")) field(companion, name).set(null, emptyList<Any>())
        (field(companion, "cachedEpisodesMap").get(null) as MutableMap<*, *>).clear()
        // The priced movie the play and download gates use; its price 20 is what "Play Now · KES
        // 20" shows.
        put("movies", "dj-50", mapOf(
            "title" to "Night Raid", "overview" to "A cop takes on the city's gangs.", "price" to 20,
            "djName" to "DJ Afro", "streamUrl" to "${LocalBackend.url}media/night-raid.mp4"
        ))
        // Has the same DJ as dj-50; the first test expects it among dj-50's similar titles.
        put("movies", "dj-51", mapOf("title" to "Jungle Chase", "djName" to "DJ Afro"))
        // A series whose parts v1 and v2 give the episode rows; a part's entitlement id is the
        // series id, "_part_" and its videoId, as in dj-60_part_v2 below.
        put("movies", "dj-60", mapOf(
            "title" to "Vikings", "contentType" to "dj_series", "djName" to "DJ Afro",
            "parts" to listOf(mapOf("videoId" to "v1", "name" to "Episode 1"), mapOf("videoId" to "v2", "name" to "Episode 2"))
        ))
    }

    /**
     * Declared fields only, made accessible so that private ones can be read and set.
     */
    private fun field(owner: Class<*>, name: String) = owner.getDeclaredField(name).apply { isAccessible = true }

    private fun put(collection: String, id: String, data: Map<String, Any?>) {
        runBlocking { db.collection(collection).document(id).set(data).await() }
        // Idles the main looper so callbacks that the write posted there run before the test
        // continues.
        shadowOf(getMainLooper()).idle()
    }

    /**
     * Creating the account also signs it in; the uid is returned for writing documents owned by
     * the user.
     */
    private fun signIn(): String = runBlocking {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("viewer@flicka.test", "secret-pass").await().user!!.uid
    }

    /** Opens the title afresh, as a new visit to its details would. */
    private fun show(contentId: String, isSeries: Boolean) {
        shown = contentId to isSeries
        generation++
        compose.waitForIdle()
    }

    private fun start(contentId: String = "dj-50", isSeries: Boolean = false) {
        // setContent runs once per test; later titles arrive only through show changing the key's
        // inputs.
        compose.setContent {
            key(shown, generation) {
                DetailsScreen(
                    contentId = shown.first, isSeries = shown.second, onBack = {},
                    onPlay = { cid, type, eid -> played += Triple(cid, type, eid) },
                    onSignIn = { signInAsked++ }, onSubscribe = {}, onViewDownloads = {}, onSignUp = {}
                )
            }
        }
        // For start("dj-60", true) this replaces the default dj-50 pair set during setContent, so
        // the series screen takes the place of the first one.
        show(contentId, isSeries)
    }

    /**
     * Exact text match for up to 5 s, unlike the substring matches in the route tests.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(5_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun detailsOfMovieAndSeriesWithPartsTabsAndSimilarTitles() {
        start()
        waitForText("Night Raid")
        compose.onNodeWithText("A cop takes on the city's gangs.", substring = true).assertExists()
        // Jungle Chase, by the same DJ, must be listed among the similar titles.
        waitForText("Jungle Chase")

        show("dj-60", true)
        waitForText("Vikings")
        waitForText("Episodes (2)")
        compose.onNodeWithText("EPISODES").assertExists()
        // Selecting the similar-titles tab on the series lists the movie.
        compose.onNodeWithText("MORE LIKE THIS").performClick()
        waitForText("Night Raid")
    }

    @Test
    fun playChecksAccessFirst() {
        start()
        waitForText("Play Now · KES 20")
        // While signed out, the tap only asks for sign-in.
        compose.onNodeWithText("Play Now · KES 20").performClick()
        compose.waitUntil(5_000) { signInAsked == 1 }

        val uid = signIn()
        // Signed in but without an entitlement, the tap opens the payment sheet instead of
        // playing.
        compose.onNodeWithText("Play Now · KES 20").performClick()
        waitForText("KES 20")
        compose.onNodeWithText("Amount:").assertExists()
        assertTrue(played.isEmpty())

        put("entitlements", "e1", mapOf("userId" to uid, "contentId" to "dj-50", "status" to "active"))
        put("entitlements", "e2", mapOf("userId" to uid, "contentId" to "dj-60_part_v2", "status" to "active"))
        // Same title as before, so only the generation bump rebuilds the screen and makes it read
        // the new entitlements.
        show("dj-50", false)
        waitForText("Play Now")
        compose.onNodeWithText("Play Now").performClick()
        compose.waitUntil(5_000) { played.isNotEmpty() }
        assertEquals(Triple("dj-50", "dj_movie", null), played.last())

        show("dj-60", true)
        // Waits until exactly one Episode 2 node exists so the click below has a single target.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Episode 2").fetchSemanticsNodes().size == 1 }
        compose.onNodeWithText("Episode 2").performClick()
        waitForText("Play Episode 2")
        compose.onNodeWithText("Play Episode 2").performClick()
        compose.waitUntil(5_000) { played.size == 2 }
        // Only part v2 is entitled, and playing it passes that part's entitlement id as the
        // episode id.
        assertEquals(Triple("dj-60", "dj_series", "dj-60_part_v2"), played.last())
    }

    @Test
    fun freeTrialIsOfferedOnlyToEligibleUsersWithItsConfirmDialog() {
        val uid = signIn()
        start()
        waitForText("Claim Free Movie")
        compose.onNodeWithText("Claim Free Movie").performClick()
        compose.onNodeWithText("Use your free movie on \"Night Raid\"", substring = true).assertExists()
        compose.onNodeWithText("Confirm & Watch Free").assertExists()

        // With freeTrial.claimed set the user is no longer eligible, so dj-51 must not offer the
        // claim.
        put("users", uid, mapOf("freeTrial" to mapOf("claimed" to true)))
        show("dj-51", false)
        waitForText("Jungle Chase")
        // Absence cannot be waited for, so the test sleeps to let the screen finish loading before
        // asserting the button stays hidden.
        Thread.sleep(1_000)
        compose.waitForIdle()
        assertTrue(compose.onAllNodesWithText("Claim Free Movie").fetchSemanticsNodes().isEmpty())
    }

    @Test
    @Config(qualifiers = "w800dp-h1200dp-mdpi")
    fun requestASeasonStoresTheMessageAndAnEmptyTitleIsNotSent() {
        val uid = signIn()
        start("dj-60", true)
        waitForText("Vikings")
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Request Another Season or Episode"))
        // At 400dp wide this dialog never settled under Robolectric; a focused field's cursor
        // blinks for as long as it has focus, so the clock is stopped.
        compose.mainClock.autoAdvance = false
        compose.onNodeWithText("Request Another Season or Episode").performClick()
        compose.mainClock.advanceTimeBy(500)
        // The title field opens prefilled as "<title> - Request Episodes"; once it is cleared,
        // Submit must be disabled.
        compose.onNode(hasSetTextAction() and hasText("Vikings - Request Episodes")).performTextClearance()
        compose.mainClock.advanceTimeBy(100)
        compose.onNodeWithText("Submit Request").assertIsNotEnabled()
        // Among the text inputs, the title field comes first and the message field second.
        val (title, message) = compose.onAllNodes(hasSetTextAction()).run { get(0) to get(1) }
        title.performTextInput("Vikings Season 2")
        message.performTextInput("Next season please")
        compose.mainClock.advanceTimeBy(100)
        compose.onNodeWithText("Submit Request").performClick()
        compose.mainClock.advanceTimeBy(500)
        val requests = runBlocking { db.collection("movie_requests").get().await() }.documents.map { it.data }
        assertEquals(1, requests.size)
        assertEquals(listOf("Vikings Season 2", "Next season please", uid, "pending"),
            listOf("movieTitle", "message", "userId", "status").map { requests[0]!![it] })
    }

    @Test
    fun buyingAnEpisodeOrASelectionOpensTheSheetForIt() {
        signIn()
        start("dj-60", true)
        waitForText("Episode 1")
        // The per-episode download button opens a purchase sheet for that one episode.
        compose.onNodeWithContentDescription("Download Episode 1").performClick()
        waitForText("Vikings - Episode 1")
        compose.onNodeWithText("Amount:").assertExists()

        // Rebuilds the screen so the sheet from the single-episode purchase is gone.
        show("dj-60", true)
        // Bulk Unlock turns the episode rows into a selection; both are picked before buying.
        compose.onNodeWithText("Bulk Unlock").performClick()
        compose.onNodeWithText("Episode 1").performClick()
        compose.onNodeWithText("Episode 2").performClick()
        compose.onNodeWithText("Purchase Selected").performClick()
        waitForText("Vikings - 2 Episodes")
        compose.onNodeWithText("Amount:").assertExists()
    }

    @Test
    fun watchlistAddRemoveAndShareTheLink() {
        start()
        compose.onNodeWithContentDescription("My List").performClick()
        waitForText("In List")
        // A new CatalogueRepository sees the change, so the watchlist is not held by a single
        // instance.
        assertTrue("dj-50" in CatalogueRepository().getWatchlistIds())
        compose.onNodeWithContentDescription("My List").performClick()
        waitForText("My List")
        assertFalse("dj-50" in CatalogueRepository().getWatchlistIds())

        compose.onNodeWithContentDescription("Share").performClick()
        // The share is sent as a chooser; the actual share intent is its EXTRA_INTENT.
        val chooser = shadowOf(compose.activity).nextStartedActivity
        val sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("/movie/dj-50"))
    }

    @Test
    fun downloadPassesTheGateThenStartsForADirectPurchase() {
        // Granted up front, so the notification permission does not stand in the way of starting a
        // download.
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        start()
        waitForText("Download Offline")
        compose.onNodeWithText("Download Offline").performClick()
        // While signed out, the download button asks for sign-in and creates no download entry.
        compose.waitUntil(5_000) { signInAsked == 1 }
        assertFalse(DownloadRepository.hasEntry("dj-50"))

        val uid = signIn()
        put("entitlements", "e1", mapOf("userId" to uid, "contentId" to "dj-50", "status" to "active"))
        show("dj-50", false)
        // On the screen rebuilt for the signed-in user, this button carries the movie's price, and
        // tapping it must add a download entry.
        waitForText("Buy & Download Once · KES 20")
        compose.onNodeWithText("Buy & Download Once · KES 20").performClick()
        compose.waitUntil(5_000) { DownloadRepository.hasEntry("dj-50") }
        waitForText("⬇ Download started: \"Night Raid\"")
    }
}
