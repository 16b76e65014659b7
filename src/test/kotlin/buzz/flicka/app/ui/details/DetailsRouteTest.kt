package buzz.flicka.app.ui.details

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import buzz.flicka.app.LocalBackend
import buzz.flicka.app.MainActivity
import buzz.flicka.app.ui.navigation.AppNavigationManager
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * The details route joined to the app: flicka:// movie and series links, and a tap from Home; the
 * free trial claim. Effects run on a StandardTestDispatcher: the test's default effect dispatcher
 * is unconfined, so a click's coroutine went on after `withContext(Dispatchers.IO)` on the IO
 * thread, where the Toast it then shows fails (the app's own scope resumes on the main thread).
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h3000dp")
class DetailsRouteTest {

    /**
     * Every activity a test launched, closed after each test so none outlives it.
     */
    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    @After
    fun closeActivities() = scenarios.forEach { it.close() }
    @get:Rule
    val compose = createEmptyComposeRule(StandardTestDispatcher())

    private val context: Context get() = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        FirebaseAuth.resetForTests()
        FirebaseFirestore.resetForTests()
        // The value is discarded; the line only makes the first access to LocalBackend.url happen
        // before any activity starts.
        LocalBackend.url
        val movies = FirebaseFirestore.getInstance().collection("movies")
        runBlocking {
            movies.document("dj-50").set(mapOf(
                "title" to "Night Raid", "overview" to "A cop takes on the city's gangs.", "publishedAt" to Timestamp(300, 0)
            )).await()
            // The two parts are what the series link is later expected to show as "Episodes (2)".
            movies.document("dj-60").set(mapOf(
                "title" to "Vikings", "contentType" to "dj_series", "overview" to "Raiders cross the sea.",
                "parts" to listOf(mapOf("videoId" to "v1", "name" to "Episode 1"), mapOf("videoId" to "v2", "name" to "Episode 2"))
            )).await()
        }
    }

    /**
     * Builds an explicit ACTION_VIEW intent aimed at MainActivity, so the link reaches the app
     * without intent resolution, and records the scenario for closing.
     */
    private fun link(uri: String) =
        ActivityScenario.launch<MainActivity>(Intent(Intent.ACTION_VIEW, Uri.parse(uri), context, MainActivity::class.java)).also { scenarios += it }

    /**
     * Polls for up to 15 s until some node contains the text, because the details appear only
     * after an asynchronous load.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun movieLinkSeriesLinkAndHomeTapOpenDetails() {
        link("flicka://app/movie/dj-50")
        waitForText("A cop takes on the city's gangs.")

        link("flicka://app/series/dj-60")
        waitForText("Raiders cross the sea.")
        waitForText("Episodes (2)")

        // A plain launch with no link data opens Home, where the seeded movie must be listed;
        // onFirst picks one node if the title is carried by several.
        ActivityScenario.launch(MainActivity::class.java).also { scenarios += it }
        waitForText("Night Raid")
        compose.onAllNodes(hasText("Night Raid")).onFirst().performClick()
        waitForText("A cop takes on the city's gangs.")
    }

    @Test
    fun freeTrialClaimIsRefusedByTheBackendAndTheErrorShows() {
        // Creating the account also signs it in, which the claim needs.
        runBlocking { FirebaseAuth.getInstance().createUserWithEmailAndPassword("viewer@flicka.test", "secret-pass").await() }
        link("flicka://app/movie/dj-50")
        waitForText("Claim Free Movie")
        compose.onNodeWithText("Claim Free Movie").performClick()
        compose.onNodeWithText("Confirm & Watch Free").performClick()
        // The refusal is visible only as a Toast, read through ShadowToast.
        compose.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() == "The free trial is not available." }
        waitForText("Claim Free Movie")
        // The confirm dialog has closed while the claim button is back.
        assertTrue(compose.onAllNodes(hasText("Confirm & Watch Free")).fetchSemanticsNodes().isEmpty())
        // After the failed claim, navigation stays on a details route.
        assertTrue(AppNavigationManager.currentRoute!!.startsWith("details"))
    }
}
