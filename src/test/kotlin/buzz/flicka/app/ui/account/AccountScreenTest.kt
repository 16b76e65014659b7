/*
 * Drives MainActivity's account route under Robolectric, with users, referrals, credits and TV
 * devices written into Firestore and Auth before the screen opens. setUp resets Auth, Firestore
 * and UserSession, fixes the local backend's update manifest and starts ML Kit, since Robolectric
 * runs no content providers. Each test seeds data, then calls openAccount, which relaunches the
 * activity so the screen loads afresh, and drives it through click and clickInDialog. Results are
 * checked in three places: on screen, in the stored documents, and in toasts read through toast,
 * which first idles the main looper.
 */
package buzz.flicka.app.ui.account

import android.content.Intent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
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
import com.google.mlkit.common.sdkinternal.MlKitContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** The account route through MainActivity on the Auth and Firestore stand-ins and the backend replacement. */
@RunWith(RobolectricTestRunner::class)
class AccountScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * Only one activity is open at a time: openAccount closes the last one before it launches the
     * next.
     */
    private var scenario: ActivityScenario<MainActivity>? = null
    /**
     * A getter, not a stored value, so each use calls getInstance again after the reset in setUp.
     */
    private val db get() = FirebaseFirestore.getInstance()

    @Before
    fun setUp() {
        LocalBackend.url
        // Each test starts with the manifest the local backend serves set to versionCode 0.
        LocalBackend.server.updateManifest = mapOf("versionCode" to 0)
        FirebaseAuth.resetForTests()
        FirebaseFirestore.resetForTests()
        // UserSession holds process-wide state, so a session from an earlier test is cleared here.
        UserSession.signOut()
        // What ML Kit's provider in the manifest does on a device; Robolectric starts no provider
        MlKitContext.initializeIfNeeded(ApplicationProvider.getApplicationContext())
    }

    @After
    fun tearDown() {
        scenario?.close()
    }

    /**
     * Creating the account signs it in. The display name is set both on the Auth user and in the
     * users document, and the uid is returned for queries. The task's result is read straight
     * away, with no await.
     */
    private fun signIn(name: String, email: String = "ann@example.com"): String {
        val user = FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret1").result.user!!
        user.updateProfile(UserProfileChangeRequest.Builder().setDisplayName(name).build())
        db.collection("users").document(user.uid).set(mapOf("displayName" to name, "email" to email))
        return user.uid
    }

    /**
     * A fresh launch each time makes the screen reload from what is stored. The "Connected TVs"
     * text is taken to mean the account screen is showing.
     */
    private fun openAccount() {
        scenario?.close()
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        scenario = ActivityScenario.launch(intent.putExtra("target_route", "account"))
        waitForText("Connected TVs")
    }

    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Scrolls first because the target may lie below the visible part of the screen. The text must
     * match exactly and the node must be clickable.
     */
    private fun click(text: String) = compose.onNode(hasText(text) and hasClickAction()).performScrollTo().performClick()

    /**
     * Limited to nodes inside a dialog, because labels such as "Sign Out" appear both on the
     * screen and on the confirming dialog.
     */
    private fun clickInDialog(text: String) = compose.onNode(hasText(text) and hasClickAction() and hasAnyAncestor(isDialog())).performClick()

    /**
     * Idles the main looper so any toast that was posted is shown; returns null if no toast has
     * appeared.
     */
    private fun toast(): String? {
        ShadowLooper.idleMainLooper()
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun profileNameAndColourAreKeptAndTheVerificationEmailIsSent() {
        openAccount()
        // While signed out, the account screen offers Sign In, and the route must change to the
        // auth screen.
        click("Sign In")
        compose.waitUntil(5_000) { AppNavigationManager.currentRoute == Screen.Auth.route }

        val uid = signIn("Ann")
        openAccount()
        waitForText("Ann")
        click("Edit Profile")
        // The name field is found by its current value together with being editable, since the
        // same name is also shown as plain text.
        compose.onNode(hasText("Ann") and hasSetTextAction()).performTextReplacement("DJ Nova")
        // Colour swatches are the clickable nodes in the dialog that are neither the text field
        // nor carry text; index 3 picks the fourth, whose hex is asserted below.
        val swatches = hasClickAction() and hasAnyAncestor(isDialog()) and !hasSetTextAction() and
            SemanticsMatcher("has no text") { SemanticsProperties.Text !in it.config }
        compose.onAllNodes(swatches)[3].performClick()
        clickInDialog("Save")
        assertEquals("Profile updated", toast())
        waitForText("DJ Nova")
        // Stored on the user document at once, which the next profile sync reads back
        val saved = db.collection("users").document(uid).get().result
        // Both stored values are compared as one pair, so a failure reports the name and the
        // colour together.
        assertEquals("DJ Nova" to "#8A2BE2", saved.getString("displayName") to saved.getString("avatarColorHex"))

        openAccount()
        waitForText("DJ Nova")
        // After a relaunch the colour must come back through UserSession's cached value, not only
        // from the open dialog.
        assertEquals(Color(0xFF8A2BE2), UserSession.cachedAvatarColor)
        // Keeps reading the document until the name is still the new one, so a later sync must not
        // overwrite it.
        compose.waitUntil(5_000) { db.collection("users").document(uid).get().result.getString("displayName") == "DJ Nova" }

        click("Edit Profile")
        clickInDialog("Account Email")
        clickInDialog("Send Verification Email")
        compose.waitUntil(5_000) { toast() == "Verification email sent to ann@example.com!" }
    }

    @Test
    fun referralCodeCustomCodeShareReferralCountPointsAndCredits() {
        val uid = signIn("Ann")
        // A code that is active and owned by another uid, used below to trigger the "already
        // taken" error.
        db.collection("referralCodes").document("TAKEN1").set(mapOf("ownerUid" to "someone-else", "active" to true))
        // One referral in each of three statuses; the screen must count all three as "Referrals:
        // 3".
        listOf("qualified", "rewarded", "pending").forEach {
            db.collection("referrals").add(mapOf("referrerUid" to uid, "status" to it))
        }
        // Two movie credits and one episode credit, all available; only the two of kind "movie"
        // appear in the movie credit count.
        listOf("movie", "movie", "episode").forEach {
            db.collection("credits").add(mapOf("userId" to uid, "status" to "available", "kind" to it))
        }
        openAccount()
        // The screen first shows an invite link built from a default code for this user.
        waitForText("https://invite.example/r/ANN")
        waitForText("Points: 100 · Movie credits: 2")
        waitForText("Referrals: 3")

        click("Share")
        // Share starts a chooser. The next started activity is read on the activity's thread, and
        // the sent intent is the one wrapped in EXTRA_INTENT.
        val chooser = scenario!!.let { s -> var i: Intent? = null; s.onActivity { i = shadowOf(it).nextStartedActivity }; i!! }
        val sent = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(true, sent.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("https://invite.example/r/ANN"))

        click("Set Invite Code")
        val field = compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog()))
        // Two characters are too few, so Save Code must stay disabled.
        field.performTextReplacement("ab")
        compose.onNode(hasText("Save Code")).assertIsNotEnabled()
        // The lower-case form still collides with TAKEN1, so the code is upper-cased before it is
        // checked.
        field.performTextReplacement("taken1")
        clickInDialog("Save Code")
        waitForText("That code is already taken. Try another.")
        field.performTextReplacement("nova2024")
        clickInDialog("Save Code")
        waitForText("https://invite.example/r/NOVA2024")
        // The new code is stored upper-cased, as a document whose ownerUid is this user.
        assertEquals(uid, db.collection("referralCodes").document("NOVA2024").get().result.getString("ownerUid"))
    }

    @Test
    fun leaderboardComesFromTheChampionship() {
        // Another user with three rewarded referrals and none for the signed-in user, so that user
        // must rank first on the leaderboard.
        db.collection("users").document("zed").set(mapOf("displayName" to "Zed Top"))
        repeat(3) { db.collection("referrals").add(mapOf("referrerUid" to "zed", "status" to "rewarded")) }
        signIn("Ann")
        openAccount()
        click("Leaderboard")
        // A substring match, so "#1 Zed" also finds the full display name.
        waitForText("#1 Zed")
        waitForText("150 pts")
    }

    @Test
    fun connectedTvsAreListedAndOneIsDisconnected() {
        val uid = signIn("Ann")
        val tv = db.collection("tv_devices").add(mapOf("userId" to uid, "deviceName" to "Living Room TV", "status" to "connected")).result
        // A device owned by someone else, which must not be listed for this user.
        db.collection("tv_devices").add(mapOf("userId" to "someone-else", "deviceName" to "Other TV", "status" to "connected"))
        openAccount()
        waitForText("Living Room TV")
        assertFalse(compose.onAllNodes(hasText("Other TV")).fetchSemanticsNodes().isNotEmpty())
        click("Living Room TV")
        clickInDialog("Disconnect")
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Living Room TV", substring = true)).fetchSemanticsNodes().isEmpty() }
        // Disconnecting deletes the device's document, not just its row on screen.
        assertFalse(tv.get().result.exists())
    }

    @Test
    fun signOutAndDeleteAccount() {
        signIn("Ann")
        openAccount()
        // The first click finds the screen's button; clickInDialog then confirms in the dialog
        // that opens.
        click("Sign Out")
        clickInDialog("Sign Out")
        compose.waitUntil(5_000) { AppNavigationManager.currentRoute == Screen.Home.route }
        assertNull(FirebaseAuth.getInstance().currentUser)

        // A second account is used so that deletion starts from a fresh sign-in.
        val uid = signIn("Bea", "bea@example.com")
        openAccount()
        click("Edit Profile")
        clickInDialog("Delete Account")
        clickInDialog("Delete")
        compose.waitUntil(5_000) { AppNavigationManager.currentRoute == Screen.Home.route }
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertFalse(db.collection("users").document(uid).get().result.exists())
        // A failed sign-in shows the Auth account itself was removed, not only the users document.
        // The task's isSuccessful is read straight away.
        assertFalse(FirebaseAuth.getInstance().signInWithEmailAndPassword("bea@example.com", "secret1").isSuccessful)
    }
}
