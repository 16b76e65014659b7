package buzz.flicka.app

import android.app.NotificationManager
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
import buzz.flicka.app.ui.navigation.AppNavigationManager
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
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

/** The app's start through MainActivity: splash, Home, routes, the update gate and notifications. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h3000dp")
class MainActivityTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    private val context: Context get() = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        FirebaseAuth.resetForTests()
        FirebaseFirestore.resetForTests()
        LocalBackend.url
        runBlocking {
            FirebaseFirestore.getInstance().collection("movies").document("m1").set(mapOf(
                "title" to "Storm Rising", "poster" to "m1.jpg", "contentType" to "movie",
                "publishedAt" to Timestamp(300, 0), "genre" to "Action",
            )).await()
        }
    }

    @After
    fun tearDown() {
        LocalBackend.server.updateManifest = mapOf("versionCode" to 0)
    }

    private fun launch(intent: Intent = Intent(context, MainActivity::class.java)) =
        ActivityScenario.launch<MainActivity>(intent)

    private fun waitForText(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun launchShowsSplashThenHomeWithTheCatalogue() {
        launch()
        compose.mainClock.autoAdvance = false
        compose.onNodeWithText("F").assertExists()
        compose.mainClock.autoAdvance = true
        waitForText("Storm Rising")
        assertEquals("home", AppNavigationManager.currentRoute)
        // The manifest names no newer version: no update gate.
        assertTrue(compose.onAllNodes(hasText("Update Required", substring = true)).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun targetRouteOpensThatRouteAndAnUnknownLinkStaysHome() {
        launch(Intent(context, MainActivity::class.java).putExtra("target_route", "auth?mode=signup"))
        compose.waitUntil(15_000) { AppNavigationManager.currentRoute?.startsWith("auth") == true }

        launch(Intent(Intent.ACTION_VIEW, Uri.parse("flicka://nowhere/else"), context, MainActivity::class.java))
        waitForText("Storm Rising")
        assertEquals("home", AppNavigationManager.currentRoute)
    }

    @Test
    fun bottomBarMovesBetweenTabs() {
        launch()
        waitForText("Storm Rising")
        compose.onNodeWithText("Downloads").performClick()
        compose.waitUntil(5_000) { AppNavigationManager.currentRoute == "downloads" }
        AppNavigationManager.navigateTo("home")
        waitForText("Storm Rising")
        compose.onNodeWithText("Search").performClick()
        compose.waitUntil(5_000) { AppNavigationManager.currentRoute == "search" }
    }

    @Test
    fun updateGateShowsForANewerVersionAndRefusesADownloadWithAnotherChecksum() {
        val apk = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/flicka.apk") { ex ->
                val bytes = "not the release".toByteArray()
                ex.sendResponseHeaders(200, bytes.size.toLong())
                ex.responseBody.use { it.write(bytes) }
            }
            start()
        }
        try {
            LocalBackend.server.updateManifest = mapOf(
                "versionCode" to 26, "versionName" to "1.2.0", "releaseNotes" to "New player",
                "apkUrl" to "http://127.0.0.1:${apk.address.port}/flicka.apk", "sha256" to "0".repeat(64),
            )
            launch()
            waitForText("Update Required (v1.2.0)")
            // Home keeps a gate of its own beside MainActivity's: either one downloads.
            compose.onAllNodes(hasText("Update")).onFirst().performClick()
            waitForText("Download interrupted")
        } finally {
            apk.stop(0)
        }
    }

    @Test
    fun aNotificationWrittenForTheSignedInUserIsPostedAsASystemNotification() {
        val uid = runBlocking {
            FirebaseAuth.getInstance().createUserWithEmailAndPassword("viewer@example.com", "secret123").await().user!!.uid
        }
        launch()
        waitForText("Storm Rising")
        runBlocking {
            FirebaseFirestore.getInstance().collection("notifications").add(mapOf(
                "recipientUid" to uid, "title" to "Season 2 is here", "message" to "Watch now", "read" to false,
            )).await()
        }
        compose.waitForIdle()
        val posted = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
        assertTrue(posted.any { it.extras.getString("android.title") == "Season 2 is here" })
    }
}
