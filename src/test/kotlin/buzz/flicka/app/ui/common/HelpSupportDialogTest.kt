/*
 * Tests the help and support dialog composed on its own inside FlickaTheme. A typed message must
 * show in the chat, be written to the support_messages collection with the signed-in user's id and
 * email, and get a reply after a delay. A blank message must write nothing, and an FAQ question
 * must open its answer. Each test resets Firebase auth and Firestore first and reads what the
 * dialog wrote straight back from Firestore.
 */
package buzz.flicka.app.ui.common

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import buzz.flicka.app.ui.theme.FlickaTheme
import buzz.flicka.app.withComponentActivity
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class HelpSupportDialogTest {
    private val compose = createComposeRule()

    @get:Rule
    val rules = withComponentActivity(compose)

    @Before
    fun resetStandIns() {
        FirebaseAuth.resetForTests()
        FirebaseFirestore.resetForTests()
    }

    private fun showDialog() = compose.setContent { FlickaTheme { HelpSupportDialog(onDismiss = {}) } }

    /**
     * Reads .result without awaiting, so it relies on the get task being complete by the time it
     * returns.
     */
    private fun stored() = FirebaseFirestore.getInstance().collection("support_messages").get().result.documents

    @Test
    fun sentMessageIsShownStoredAndAnswered() {
        val user = FirebaseAuth.getInstance().createUserWithEmailAndPassword("viewer@example.com", "secret12").result.user!!
        showDialog()
        // onNode needs exactly one match, so the dialog must hold a single text field.
        compose.onNode(hasSetTextAction()).performTextInput("My download is stuck")
        compose.onNodeWithContentDescription("Send").performClick()

        compose.onNodeWithText("My download is stuck").assertExists()
        val message = stored().single()
        assertEquals("My download is stuck", message.getString("text"))
        assertEquals(user.uid, message.getString("userId"))
        assertEquals("viewer@example.com", message.getString("userEmail"))
        // The dialog's reply comes after its typing delay.
        compose.mainClock.advanceTimeBy(2_000)
        compose.onNodeWithText("To download movies", substring = true).assertExists()
    }

    @Test
    fun blankMessageIsNotSent() {
        showDialog()
        compose.onNodeWithContentDescription("Send").performClick()
        // Three spaces count as blank; neither this send nor the empty one before it may store a
        // message.
        compose.onNode(hasSetTextAction()).performTextInput("   ")
        compose.onNodeWithContentDescription("Send").performClick()

        assertEquals(0, stored().size)
    }

    @Test
    fun faqOpensItsAnswer() {
        showDialog()
        // Tapping WhatsApp must leave the FAQ answer closed; only the question tap below opens it.
        compose.onNodeWithText("WhatsApp").performClick()
        compose.onNodeWithText("Browse our catalogue", substring = true).assertDoesNotExist()
        compose.onNodeWithText("How do I watch DJ movies?").performClick()
        compose.onNodeWithText("Browse our catalogue", substring = true).assertExists()
    }
}
