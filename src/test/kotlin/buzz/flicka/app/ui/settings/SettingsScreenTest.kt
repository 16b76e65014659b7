/*
 * Launches MainActivity straight onto the settings route and checks that each action reaches its
 * store: the settings DataStore, the cache directory, the update manifest served by the local
 * backend, Firebase Auth and the users collection. openSettings must run before any row is
 * touched. It closes the previous activity, so reopening reloads settings from storage. Rows are
 * found by scrolling the list to their title, and results that arrive later are polled with
 * waitUntil.
 */
package buzz.flicka.app.ui.settings

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import buzz.flicka.app.LocalBackend
import buzz.flicka.app.MainActivity
import buzz.flicka.app.ui.navigation.AppNavigationManager
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.UserProfileChangeRequest
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import org.robolectric.RobolectricTestRunner
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before
    fun setUp() {
        LocalBackend.url
        // Version 0 means no update is newer than the installed app.
        LocalBackend.server.updateManifest = mapOf("versionCode" to 0)
        FirebaseAuth.resetForTests()
        FirebaseFirestore.resetForTests()
    }

    @After
    fun tearDown() {
        // Closes the last activity opened by openSettings so none outlives the test.
        scenario?.close()
    }

    private fun openSettings() {
        scenario?.close()
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        scenario = ActivityScenario.launch(intent.putExtra("target_route", "settings"))
        // This row's title shows that the settings screen has rendered.
        waitForText("Download over WiFi only")
    }

    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun signIn(name: String): String {
        // The stand-ins complete their tasks at once.
        val user = FirebaseAuth.getInstance().createUserWithEmailAndPassword("ann@example.com", "secret1").result.user!!
        // The name goes to both the Auth profile and the users document, since
        // editNameSavesTheNewName checks both.
        user.updateProfile(UserProfileChangeRequest.Builder().setDisplayName(name).build())
        FirebaseFirestore.getInstance().collection("users").document(user.uid).set(mapOf("displayName" to name))
        return user.uid
    }

    /** The settings row with this title, scrolled into view. */
    private fun row(title: String) = compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(title)).let { compose.onNodeWithText(title) }

    /**
     * A switch is matched as a toggleable node whose parent carries the row's title.
     */
    private fun switchOf(title: String) = compose.onNode(isToggleable() and hasParent(hasText(title)))

    @Test
    fun aChangedSettingIsKeptAcrossReopening() {
        openSettings()
        row("Download over WiFi only").performClick()
        val store = ApplicationProvider.getApplicationContext<Context>().settingsDataStore
        // The click turns Wi-Fi-only downloading off. The stored value is polled because the write
        // may land after the click returns.
        compose.waitUntil(5_000) { runBlocking { store.data.first()[SettingsKeys.WIFI_ONLY_DOWNLOAD] } == false }
        openSettings()
        // runCatching turns a failed assertion into a retry until the reopened screen has read the
        // stored value.
        compose.waitUntil(5_000) { runCatching { switchOf("Download over WiFi only").assertIsOff() }.isSuccess }
    }

    @Test
    fun clearCacheEmptiesTheCache() {
        val cached = File(ApplicationProvider.getApplicationContext<Context>().cacheDir, "poster.jpg")
        // A file placed in cacheDir before opening settings must be gone once Clear Cache is
        // confirmed in its dialog.
        cached.writeText("image")
        openSettings()
        row("Clear Cache").performClick()
        compose.onNodeWithText("Clear").performClick()
        compose.waitUntil(5_000) { !cached.exists() }
    }

    @Test
    fun checkForUpdatesReportsTheManifestsAnswer() {
        openSettings()
        // Set after the screen opens and before the click. The server reads this volatile field on
        // each request, so the check sees version 999 and shows 9.9.9.
        LocalBackend.server.updateManifest = mapOf("versionCode" to 999, "versionName" to "9.9.9")
        row("Check for Updates").performClick()
        waitForText("Update Required (v9.9.9)")
    }

    @Test
    fun helpOpensTheHelpDialog() {
        openSettings()
        row("Help & Support").performClick()
        waitForText("Flicka Support Desk")
    }

    @Test
    fun editNameSavesTheNewName() {
        val uid = signIn("Ann")
        openSettings()
        compose.onNodeWithText("Edit Name").performClick()
        // The name field is found as the node that holds the current name and accepts text.
        compose.onNode(hasText("Ann") and hasSetTextAction()).performTextReplacement("Ann Wanjiru")
        compose.onNodeWithText("Save").performClick()
        compose.waitUntil(5_000) { FirebaseAuth.getInstance().currentUser?.displayName == "Ann Wanjiru" }
        val doc = FirebaseFirestore.getInstance().collection("users").document(uid).get().result
        assertEquals("Ann Wanjiru", doc.getString("displayName"))

        // Without a profile document the name is not stored, and the user is told so
        FirebaseFirestore.getInstance().collection("users").document(uid).delete()
        compose.onNodeWithText("Edit Name").performClick()
        compose.onNode(hasText("Ann Wanjiru") and hasSetTextAction()).performTextReplacement("Ann W")
        compose.onNodeWithText("Save").performClick()
        // The toast is posted to the main looper, so the looper is idled on each poll before the
        // latest toast is read.
        compose.waitUntil(5_000) { ShadowLooper.idleMainLooper(); ShadowToast.getTextOfLatestToast()?.startsWith("Could not save your name") == true }
    }

    @Test
    fun turningOffAutomaticCellularQualityPicksSaveData() {
        openSettings()
        row("Cellular Data Usage").performClick()
        // Turning automatic selection off stores Save Data as the video quality.
        compose.onNodeWithText("Set Automatically").performClick()
        val store = ApplicationProvider.getApplicationContext<Context>().settingsDataStore
        compose.waitUntil(5_000) { runBlocking { store.data.first()[SettingsKeys.VIDEO_QUALITY] } == "Save Data" }
    }

    @Test
    fun signOutReturnsHomeSignedOut() {
        signIn("Ann")
        openSettings()
        compose.onNodeWithText("Sign Out").performClick()
        // Two Sign Out nodes exist, the row and the confirm button; only the confirm button has a
        // dialog ancestor.
        compose.onNode(hasText("Sign Out") and hasAnyAncestor(isDialog())).performClick()
        compose.waitUntil(5_000) { AppNavigationManager.currentRoute == "home" }
        assertNull(FirebaseAuth.getInstance().currentUser)
        // The settings rows are gone once the app is back home.
        assertFalse(compose.onAllNodesWithText("Download over WiFi only").fetchSemanticsNodes().isNotEmpty())
    }
}
