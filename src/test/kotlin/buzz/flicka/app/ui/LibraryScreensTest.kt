/*
 * Drives MainActivity's Community, My Flicka and watchlist routes under Robolectric, using
 * catalogue data written straight into Firestore before each test. setUp clears the shared
 * navigation route and calls writeLibraryCatalogue, which resets Auth and Firestore, wipes
 * CatalogueRepository's process-wide caches and loads three titles. Tests that need a user call
 * signInWithLibrary before launchOn, because the screens read the watchlist and watch progress
 * when they open. launchOn starts the activity with a target_route extra and waits for a marker
 * node. waitForDetails takes the shared currentRoute reaching the details pattern as proof that a
 * tap navigated.
 */
package buzz.flicka.app.ui

import android.content.Context
import android.content.Intent
import android.os.Looper.getMainLooper
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import buzz.flicka.app.LocalBackend
import buzz.flicka.app.MainActivity
import buzz.flicka.app.data.catalogue.CatalogueRepository
import buzz.flicka.app.ui.navigation.AppNavigationManager
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Community, My Flicka and the watchlist, launched through MainActivity on titles written into the Firestore stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp")
class LibraryScreensTest {

    /**
     * Holds every activity this test launched so closeActivities can close them all. JUnit builds
     * a new instance per test, so the list starts empty each time.
     */
    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    @After
    fun closeActivities() = scenarios.forEach { it.close() }
    /**
     * An empty compose rule is used because ActivityScenario launches the activities; the rule
     * only finds and drives their composition.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun setUp() {
        // Reading the property only forces the LocalBackend object's initialiser to run before any
        // screen needs it; the value is discarded.
        LocalBackend.url
        // currentRoute is static and outlives a test, so it is cleared here; otherwise
        // waitForDetails could pass on a route left over from an earlier test.
        AppNavigationManager.currentRoute = null
        writeLibraryCatalogue()
    }

    /** Signs in with Rambo on the watchlist and Vikings half watched. */
    private fun signInWithLibrary() = runBlocking {
        // Creating the account also signs it in, and its uid keys the documents written next.
        val uid = FirebaseAuth.getInstance().createUserWithEmailAndPassword("viewer@example.com", "secret123").await().user!!.uid
        // The watchlist entry's id is the uid and the content id joined by an underscore, here
        // with dj-2 as the content id.
        putDocument("watchlists", "${uid}_dj-2", mapOf("userId" to uid, "contentId" to "dj-2"))
        // Progress of 600_000 out of 1_200_000 puts series dj-3 at half way. The part id joins the
        // content id with the videoId "v1" written in writeLibraryCatalogue.
        CatalogueRepository().saveWatchProgress("dj-3", "dj_series", "dj-3_part_v1", 600_000L, 1_200_000L)
    }

    /**
     * Polls for up to 30 seconds until at least one node matches; it throws if none appears in
     * time.
     */
    private fun waitFor(matcher: SemanticsMatcher) =
        compose.waitUntil(30_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Text is matched as a substring, but the content description must match as a whole, so
     * posters found by description need their full title.
     */
    private fun waitForText(text: String) = waitFor(hasText(text, substring = true) or hasContentDescription(text))

    /** Starts the app on a route, as a notification or a link does, and waits until the screen shows [shown]. */
    private fun launchOn(route: String, shown: SemanticsMatcher) {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // Each scenario is added to scenarios so that @After closes it even when the wait below
        // fails.
        ActivityScenario.launch<MainActivity>(Intent(context, MainActivity::class.java).putExtra("target_route", route)).also { scenarios += it }
        waitFor(shown)
    }

    /**
     * The comparison is with the route pattern, not with a filled-in path, so any title's details
     * screen satisfies it.
     */
    private fun waitForDetails() = compose.waitUntil(30_000) { AppNavigationManager.currentRoute == "details/{contentId}/{isSeries}" }

    @Test
    fun communitySectionsShowTheirTitlesAndATapOpensDetails() {
        // The heading "Most Viewed" is taken as the sign that the Community screen has composed;
        // the titles may load later, hence the next wait.
        launchOn("community", hasText("Most Viewed", substring = true))
        waitForText("Rambo")
        for (section in listOf("Trending Right Now", "New This Week", "Most Viewed")) {
            compose.onNodeWithText(section, substring = true).assertExists()
        }
        compose.onNodeWithText("The Raid").assertExists()
        // Tapping the series must lead to details; waitForDetails fails after 30 seconds if the
        // route never changes.
        compose.onNodeWithText("Vikings").performClick()
        waitForDetails()
    }

    @Test
    fun myFlickaTabsShowTheirTitles() {
        signInWithLibrary()
        // The text is combined with Role.Tab so the launch waits for the tab itself and not for
        // some other node showing the same words.
        launchOn("my_flicka", hasText("Continue Watching") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))
        waitForText("Rambo")
        // The tab shown first lists only the watchlisted movie dj-2; the half-watched series
        // appears only after switching to Continue Watching.
        compose.onNodeWithText("Vikings").assertDoesNotExist()
        compose.onNodeWithText("Continue Watching").performClick()
        waitForText("Vikings")
        compose.onNodeWithText("Rambo").assertDoesNotExist()
        compose.onNodeWithText("Vikings").performClick()
        waitForDetails()
    }

    @Test
    fun watchlistListsRemovesContinuesAndAsksASignedOutUserToSignIn() {
        signInWithLibrary()
        // The remove control marks a loaded watchlist screen.
        launchOn("watchlist", hasContentDescription("Remove from list"))
        waitForText("Rambo")
        // A long press marks the poster; a tap then takes the mark away instead of opening it
        compose.onNodeWithContentDescription("Rambo").performTouchInput { longClick() }
        waitForText("Remove?")
        compose.onNodeWithContentDescription("Rambo").performClick()
        // Waits until the prompt is gone, then checks the route has not changed, which shows the
        // tap cleared the mark without opening details.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Remove?").fetchSemanticsNodes().isEmpty() }
        assertEquals("watchlist", AppNavigationManager.currentRoute)
        compose.onNodeWithContentDescription("Remove from list").performClick()
        compose.onNodeWithContentDescription("Rambo").assertDoesNotExist()
        // The repository's shared watchlistIds must be empty too, so the removal reached the data
        // layer and not just the screen.
        assertTrue(CatalogueRepository().watchlistIds.isEmpty())
        compose.onNodeWithText("Continue Watching").performClick()
        waitForText("Vikings")
        // Signing out while the screen is open must switch it to the sign-in prompt without a
        // relaunch.
        FirebaseAuth.getInstance().signOut()
        waitForText("Sign in to save your list")
    }
}

/** Clears the catalogue that CatalogueRepository keeps in its companion for the whole process and
 *  writes three titles into the Firestore stand-in: DJ Smith's The Raid and Vikings (a series), DJ Afro's Rambo. */
internal fun writeLibraryCatalogue() {
    // Auth and Firestore are reset first, so documents and users from an earlier test cannot reach
    // the titles written below.
    FirebaseAuth.resetForTests()
    FirebaseFirestore.resetForTests()
    // The caches are static fields on the CatalogueRepository class itself, so reflection sets
    // them with a null receiver.
    val companion = CatalogueRepository::class.java
    fun field(name: String) = companion.getDeclaredField(name).apply { isAccessible = true }
    for (name in listOf("cachedMovies", "cachedSeries")) field(name).set(null, null)
    // Clearing isAssetsLoaded together with the caches makes the next load start over instead of
    // reusing earlier results.
    field("isAssetsLoaded").setBoolean(null, false)
    for (name in listOf("latestFirestoreMovies", "latestFirestoreSeries", "latestFirestoreShows")) field(name).set(null, emptyList<Any>())
    putDocument("movies", "dj-1", mapOf("title" to "The Raid", "djName" to "DJ Smith"))
    putDocument("movies", "dj-2", mapOf("title" to "Rambo", "djName" to "DJ Afro"))
    // Only dj-3 is a series; its single part with videoId "v1" is the part whose progress
    // signInWithLibrary saves.
    putDocument("movies", "dj-3", mapOf("title" to "Vikings", "contentType" to "dj_series", "djName" to "DJ Smith",
        "parts" to listOf(mapOf("videoId" to "v1", "name" to "Episode 1"))))
    // Loads the catalogue once, synchronously, so the cleared caches are filled from these three
    // documents before any screen asks.
    runBlocking { CatalogueRepository().getAllMovies() }
}

/**
 * Writes one document and waits for it to be stored. It then runs whatever the write posted to the
 * main looper, so listeners see the change before the caller goes on.
 */
internal fun putDocument(collection: String, id: String, data: Map<String, Any?>) {
    runBlocking { FirebaseFirestore.getInstance().collection(collection).document(id).set(data).await() }
    shadowOf(getMainLooper()).idle()
}
