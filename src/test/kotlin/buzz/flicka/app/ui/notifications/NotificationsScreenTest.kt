/*
 * Launches MainActivity straight onto the notifications route and checks, against a reset
 * Firebase, which notifications and request replies are listed and how they are grouped. It also
 * checks that opening one or marking all read writes the read flags back, and what signed-out and
 * new users see. Tests write their documents before calling openNotifications, so the first load
 * already holds them. signIn must come before notification, because the default recipient is the
 * uid it stores.
 */
package buzz.flicka.app.ui.notifications

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import buzz.flicka.app.LocalBackend
import buzz.flicka.app.MainActivity
import buzz.flicka.app.ui.navigation.AppNavigationManager
import buzz.flicka.app.ui.navigation.Screen
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.Date

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class NotificationsScreenTest {
    /**
     * An empty rule, because the activity comes from ActivityScenario rather than from the rule.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * Set by openNotifications and closed in tearDown, so each test's activity ends with that
     * test.
     */
    private var scenario: ActivityScenario<MainActivity>? = null
    private val db get() = FirebaseFirestore.getInstance()
    private var uid = ""

    @Before
    fun setUp() {
        // Evaluated only for the side effects of reading it; the value is discarded.
        LocalBackend.url
        FirebaseAuth.resetForTests()
        FirebaseFirestore.resetForTests()
    }

    @After
    fun tearDown() {
        scenario?.close()
    }

    private fun signIn() {
        // The stand-ins complete their tasks at once.
        uid = FirebaseAuth.getInstance().createUserWithEmailAndPassword("ann@example.com", "secret1").result.user!!.uid
    }

    private fun notification(id: String, title: String, recipient: String = uid, daysAgo: Int = 0, link: String? = null) {
        // Goes back daysAgo days of 86,400,000 ms each: 3 gives a time three days back, which the
        // screen groups under EARLIER, while 0 lands under TODAY.
        val createdAt = Timestamp(Date(System.currentTimeMillis() - daysAgo * 86_400_000L))
        // read starts false on every notification, so the read tests can watch it flip.
        db.collection("notifications").document(id)
            .set(mapOf("recipientUid" to recipient, "title" to title, "message" to "m", "read" to false, "createdAt" to createdAt, "link" to link))
    }

    private fun requestReply() {
        // A fulfilled request with an admin note, which the screen lists as an admin reply titled
        // with the movie.
        db.collection("movie_requests").document("r1")
            .set(mapOf("userId" to uid, "movieTitle" to "Mombasa Raha", "adminNote" to "Season 2 is up", "status" to "fulfilled"))
    }

    private fun openNotifications(waitFor: String) {
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        // The target_route extra makes MainActivity open on the notifications screen.
        scenario = ActivityScenario.launch(intent.putExtra("target_route", Screen.Notifications.route))
        // Blocks for up to 10 s until waitFor is on screen, so the assertions run after the list
        // has loaded.
        compose.waitUntil(10_000) { compose.onAllNodesWithText(waitFor).fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * Reads synchronously through result, which relies on the get task having completed.
     */
    private fun isRead(id: String) = db.collection("notifications").document(id).get().result.getBoolean("read")

    /**
     * readByUser is the flag that mark-all-read is expected to set on the request reply.
     */
    private fun isReplyRead() = db.collection("movie_requests").document("r1").get().result.getBoolean("readByUser")

    @Test
    fun listsTheUsersNotificationsBroadcastsAndRequestRepliesGrouped() {
        signIn()
        notification("n1", "Receipt for Nairobi Nights")
        notification("n2", "Your plan renews soon", daysAgo = 3)
        // A recipient of "all" is a broadcast and must be listed; x1 is addressed to another user
        // and must not be.
        notification("b1", "New DJ movies this week", recipient = "all")
        notification("x1", "Someone else's receipt", recipient = "another-user")
        requestReply()
        openNotifications("Receipt for Nairobi Nights")

        compose.onNodeWithText("TODAY").assertExists()
        compose.onNodeWithText("EARLIER").assertExists()
        compose.onNodeWithText("Your plan renews soon").assertExists()
        compose.onNodeWithText("New DJ movies this week").assertExists()
        compose.onNodeWithText("🎬 Admin Reply: Mombasa Raha").assertExists()
        compose.onNodeWithText("Someone else's receipt").assertDoesNotExist()
    }

    @Test
    fun openingOneMarksItReadAndFollowsItsLink() {
        signIn()
        notification("n1", "Tune your settings", link = Screen.Settings.route)
        openNotifications("Tune your settings")

        compose.onNodeWithText("Tune your settings").performClick()
        // Opening n1 must both follow its link to Settings and set its read flag.
        compose.waitUntil(5_000) { AppNavigationManager.currentRoute == Screen.Settings.route }
        assertEquals(true, isRead("n1"))
    }

    @Test
    fun markAllReadMarksEveryNotificationRead() {
        signIn()
        notification("n1", "Receipt for Nairobi Nights")
        notification("n2", "Your plan renews soon")
        requestReply()
        openNotifications("🎬 Admin Reply: Mombasa Raha")

        compose.onNodeWithText("Mark all read").performClick()
        compose.waitUntil(5_000) { isRead("n1") == true && isRead("n2") == true && isReplyRead() == true }
        // Once nothing is unread, the Mark all read button must disappear.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Mark all read").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun aTrialEligibleUserSeesTheWelcomeOffer() {
        // A freshly created account with no notifications is the case that gets the welcome offer.
        signIn()
        openNotifications("🎁 1 FREE Movie Waiting For You!")
        compose.onNodeWithText("👉 Tap to browse & claim free movie").assertExists()
    }

    @Test
    fun aSignedOutUserSeesTheSignInButton() {
        // There is no signIn here, so the screen shows the signed-out prompt.
        openNotifications("Sign In for Notifications")
        compose.onNodeWithText("Sign In").performClick()
        compose.waitUntil(5_000) { AppNavigationManager.currentRoute == Screen.Auth.route }
    }
}
