/*
 * Drives the referral prompt dialog against the local backend and its Firestore data. Each test
 * makes a referrer and a new user, gets a code, and shows the dialog with callbacks that record
 * dismissals and the applied referrer's first name. It then types codes and clicks buttons. Writes
 * are read back from the users and referrals documents, not only from the screen.
 */
package buzz.flicka.app.ui.referral

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import buzz.flicka.app.LocalBackend
import buzz.flicka.app.core.network.NetworkClient
import buzz.flicka.app.withComponentActivity
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ReferralPromptDialogTest {
    private val compose = createAndroidComposeRule<ComponentActivity>()

    @get:Rule
    val rules = withComponentActivity(compose)

    private val db get() = FirebaseFirestore.getInstance()

    @Before
    fun setUp() {
        // Read only for its getter's effect; the value is discarded.
        LocalBackend.url
        FirebaseAuth.resetForTests()
        FirebaseFirestore.resetForTests()
    }

    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * performTextInput inserts at the cursor, so the field is cleared first or each code would be
     * appended to the last one.
     */
    private fun typeCode(code: String) {
        compose.onNode(hasSetTextAction()).performTextClearance()
        compose.onNode(hasSetTextAction()).performTextInput(code)
    }

    /**
     * Sign-up signs the new account in, so after both sign-ups this reads the new user's profile.
     */
    private fun me() = runBlocking { db.collection("users").document(FirebaseAuth.getInstance().currentUser!!.uid).get().await() }

    @Test
    fun codesAreValidatedAndApplySkipAndCloseReachTheBackend() {
        val auth = FirebaseAuth.getInstance()
        val friend = runBlocking { auth.createUserWithEmailAndPassword("amina@example.com", "friend-pass").await().user!! }
        val uid = runBlocking { auth.createUserWithEmailAndPassword("newbie@example.com", "pass-1234").await().user!!.uid }
        runBlocking {
            db.collection("users").document(friend.uid).set(mapOf("displayName" to "Amina Otieno")).await()
            db.collection("referralCodes").document("AMINA123").set(mapOf("ownerUid" to friend.uid, "active" to true)).await()
            db.collection("referralCodes").document("MINE1234").set(mapOf("ownerUid" to uid, "active" to true)).await()
            // With no createdAt the server counts this user as a new account, which applying a
            // code needs.
            db.collection("users").document(uid).set(mapOf("email" to "newbie@example.com")).await()
        }
        var dismissed = 0
        var appliedFrom: String? = null
        compose.setContent { ReferralPromptDialog(onDismissRequest = { dismissed++ }, onSuccess = { appliedFrom = it }) }

        // nosuch99 has no document, and mine1234 uppercases to the user's own code. amina-123 must
        // still reach AMINA123, named by the first word of "Amina Otieno".
        typeCode("nosuch99")
        waitForText("This code is not valid")
        typeCode("mine1234")
        waitForText("You can't use your own code")
        typeCode("amina-123")
        waitForText("Valid code from Amina")

        // Close (back) asks again later; skip stops the prompt.
        compose.runOnUiThread { ShadowDialog.getLatestDialog().onBackPressed() }
        compose.waitUntil(10_000) { dismissed == 1 }
        assertEquals(1L, me().getLong("referralPromptDismissCount"))
        assertEquals(false, me().getBoolean("referralPromptSkipped"))
        // Skip is a second dismissal, so dismissed reaches 2, and it sets the skipped flag.
        compose.onNodeWithText("Skip").performClick()
        compose.waitUntil(10_000) { dismissed == 2 }
        assertEquals(true, me().getBoolean("referralPromptSkipped"))

        // Apply checks only for an earlier referral and the account's age, not the skip flag, so
        // it still succeeds after skipping.
        compose.onNodeWithText("Apply").performClick()
        compose.waitUntil(10_000) { appliedFrom != null }
        assertEquals("Amina", appliedFrom)
        // Referrals are keyed by the referred user's uid.
        val referral = runBlocking { db.collection("referrals").document(uid).get().await() }
        assertEquals(friend.uid, referral.getString("referrerUid"))
        assertEquals("popup", referral.getString("source"))
    }

    @Test
    fun aFriendsGeneratedCodeFitsThePromptAndApplies() {
        val auth = FirebaseAuth.getInstance()
        val friend = runBlocking { auth.createUserWithEmailAndPassword("wanjiku@example.com", "friend-pass").await().user!! }
        val code = runBlocking {
            db.collection("users").document(friend.uid).set(mapOf("displayName" to "Wanjiku Kamau")).await()
            // The server builds this code from "Wanjiku Kamau" as WANJ plus four random digits,
            // such as WANJ4821, so it can't be hard-coded.
            NetworkClient.flickaApi.getMyReferralCode("Bearer " + friend.getIdToken(false).await().token).body()!!.code!!
        }
        val uid = runBlocking { auth.createUserWithEmailAndPassword("newbie@example.com", "pass-1234").await().user!!.uid }
        var appliedFrom: String? = null
        compose.setContent { ReferralPromptDialog(onDismissRequest = {}, onSuccess = { appliedFrom = it }) }

        typeCode(code)
        waitForText("Valid code from Wanjiku")
        compose.onNodeWithText("Apply").performClick()
        compose.waitUntil(10_000) { appliedFrom != null }
        // Stored after trimming and uppercasing, which leaves the generated code unchanged.
        assertEquals(code, runBlocking { db.collection("referrals").document(uid).get().await() }.getString("referralCode"))
    }
}
