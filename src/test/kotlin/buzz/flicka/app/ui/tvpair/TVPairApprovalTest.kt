/*
 * Exercises TV pairing approval end to end against the local backend, which keeps pairings and
 * linked TVs in Firestore. registerTvPairing adds a pending pairing as a TV would. The app then
 * takes the code either as typed on the account screen or from a pairing link, asks the backend
 * for the TV's name, and links the TV on approval. The backend's pair info needs no sign-in, so a
 * signed-out user still sees the TV's name.
 */
package buzz.flicka.app.ui.tvpair

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import buzz.flicka.app.LocalBackend
import buzz.flicka.app.MainActivity
import buzz.flicka.app.core.auth.UserSession
import buzz.flicka.app.ui.navigation.AppNavigationManager
import buzz.flicka.app.ui.navigation.Screen
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.mlkit.common.sdkinternal.MlKitContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** TV pairing approval: from a code typed on the account screen, and from MainActivity's pairing links. */
@RunWith(RobolectricTestRunner::class)
class TVPairApprovalTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private var scenario: ActivityScenario<MainActivity>? = null
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        LocalBackend.url
        LocalBackend.server.updateManifest = mapOf("versionCode" to 0)
        FirebaseAuth.resetForTests()
        FirebaseFirestore.resetForTests()
        // Each test starts with no signed-in session in the app, which the second test relies on.
        UserSession.signOut()
        // What ML Kit's provider in the manifest does on a device; Robolectric starts no provider
        MlKitContext.initializeIfNeeded(context)
    }

    @After
    fun tearDown() {
        scenario?.close()
    }

    private fun launch(intent: Intent) {
        scenario?.close()
        scenario = ActivityScenario.launch(intent)
    }

    /**
     * An explicit VIEW intent, so the link reaches MainActivity without intent resolution.
     */
    private fun link(uri: String) = launch(Intent(Intent.ACTION_VIEW, Uri.parse(uri), context, MainActivity::class.java))

    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    private fun click(text: String) = compose.onNode(hasText(text) and hasClickAction()).performClick()

    @Test
    fun aTypedCodeOpensThePairingScreenAndApprovingLinksTheTv() {
        // Sign-up leaves this user signed in, so the approval is made as them.
        val uid = FirebaseAuth.getInstance().createUserWithEmailAndPassword("ann@example.com", "secret1").result.user!!.uid
        LocalBackend.server.registerTvPairing("ABC123", "Bedroom TV")
        launch(Intent(context, MainActivity::class.java).putExtra("target_route", "account"))
        waitForText("Connected TVs")
        // The Pair a TV button may sit below the visible area, so it is scrolled into view before
        // the click.
        compose.onNode(hasText("Pair a TV") and hasClickAction()).performScrollTo().performClick()
        compose.waitUntil(5_000) { compose.onAllNodes(hasSetTextAction() and hasAnyAncestor(isDialog())).fetchSemanticsNodes().isNotEmpty() }
        // Typed in lowercase; the backend uppercases the code, so it finds the pending ABC123.
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextReplacement("abc123")
        compose.onNode(hasText("Pair") and hasAnyAncestor(isDialog())).performClick()
        waitForText("Allow Bedroom TV to use your Flicka account?")
        click("Approve")
        waitForText("Bedroom TV is now connected to your account.")
        // Approval adds one connected tv_devices document for this user, named after the pairing.
        val devices = FirebaseFirestore.getInstance().collection("tv_devices").whereEqualTo("userId", uid).get().result.documents
        assertEquals(listOf("Bedroom TV"), devices.map { it.getString("deviceName") })
        click("Go Home")
        compose.waitUntil(5_000) { AppNavigationManager.currentRoute == Screen.Home.route }
    }

    @Test
    fun pairingLinksOpenTheScreenWithAnUnknownCodeOrASignedOutUser() {
        // NOPE99 has no pairing, so pair info answers not_found.
        link("https://streamapp.example/tv/pair?code=NOPE99")
        waitForText("This TV code is invalid or has expired.")

        LocalBackend.server.registerTvPairing("XYZ789", "Kitchen TV")
        link("flicka://tv/pair?code=XYZ789")
        waitForText("Sign in to connect Kitchen TV.")
        // The code as the link's last path segment, in the custom and the universal forms
        for (uri in listOf("flicka://tv/pair/XYZ789", "https://streamapp.example/tv/link/XYZ789")) {
            // Each form must yield the same XYZ789, which is still pending because nothing has
            // linked it.
            link(uri)
            waitForText("Sign in to connect Kitchen TV.")
        }
        // The signed-out pairing screen's button leads to the sign-in route.
        click("Sign In")
        compose.waitUntil(5_000) { AppNavigationManager.currentRoute == Screen.Auth.route }
    }
}
