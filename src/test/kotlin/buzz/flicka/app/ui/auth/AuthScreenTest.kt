/*
 * Tests the authentication screen under Robolectric against Firebase Auth and Firestore, which are
 * reset before each test. Most tests place AuthScreen directly in a ComponentActivity through
 * showAuth, counting calls to onAuthenticated in authenticated; one test launches MainActivity to
 * check the auth route. existingAccount creates a user with a profile and signs it out again, so
 * each test starts signed out with a known account. Results are checked through visible messages,
 * toasts, stored profile and referral documents, and UserSession's cached fields. Google sign-in
 * is checked in two halves: the started client intent, then signInWithGoogle called directly with
 * a built token.
 */
package buzz.flicka.app.ui.auth

import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import buzz.flicka.app.LocalBackend
import buzz.flicka.app.MainActivity
import buzz.flicka.app.R
import buzz.flicka.app.core.auth.AuthRepository
import buzz.flicka.app.core.auth.UserSession
import buzz.flicka.app.ui.navigation.AppNavigationManager
import buzz.flicka.app.ui.navigation.Screen
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import buzz.flicka.app.withComponentActivity
import java.util.Base64
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AuthScreenTest {

    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    @After
    fun closeActivities() = scenarios.forEach { it.close() }
    /**
     * The rule is not annotated; JUnit applies it through the rule that withComponentActivity
     * builds around it.
     */
    private val compose = createAndroidComposeRule<ComponentActivity>()

    @get:Rule
    val rules = withComponentActivity(compose)

    private val auth get() = FirebaseAuth.getInstance()
    private val db get() = FirebaseFirestore.getInstance()
    /**
     * Incremented by AuthScreen's onAuthenticated callback; tests wait for and assert exact
     * counts.
     */
    private var authenticated = 0

    @Before
    fun setUp() {
        LocalBackend.url
        FirebaseAuth.resetForTests()
        FirebaseFirestore.resetForTests()
    }

    /**
     * Hosts AuthScreen alone, with no navigation, so only its own callbacks are observed.
     */
    private fun showAuth(isSignUp: Boolean) = compose.setContent {
        AuthScreen(isSignUp = isSignUp, onAuthenticated = { authenticated++ }, onDismiss = {})
    }

    /**
     * hasText matches a field's label as well as its typed text, so a field can also be found by
     * its content, as in the reset dialog.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** An account that exists, signed out again; its profile says the referral prompt was skipped. */
    private fun existingAccount(email: String, password: String, name: String) = runBlocking {
        val user = auth.createUserWithEmailAndPassword(email, password).await().user!!
        db.collection("users").document(user.uid)
            .set(mapOf("email" to email, "displayName" to name, "referralPromptSkipped" to true)).await()
        auth.signOut()
        user.uid
    }

    @Test
    fun signUpCreatesTheAccountAndProfileChecksTheReferralCodeAndShowsThePromptWhenEligible() {
        val friendUid = existingAccount("amina@example.com", "friend-pass", "Amina Otieno")
        runBlocking { db.collection("referralCodes").document("AMINA123").set(mapOf("ownerUid" to friendUid)).await() }
        // Bumping round changes the key, so AuthScreen is rebuilt with empty fields for the second
        // sign-up.
        val round = mutableIntStateOf(0)
        compose.setContent { key(round.intValue) { AuthScreen(true, { authenticated++ }, {}) } }

        field("Email").performTextInput("newbie@example.com")
        field("Password").performTextInput("pass-1234")
        // Spaces and lower case are typed on purpose; the stored referralCodeUsed of "AMINA123"
        // shows the code is trimmed and upper-cased.
        field("Referral code (optional)").performTextInput(" amina123 ")
        compose.onNodeWithText("Create Account").performClick()
        compose.waitUntil(10_000) { authenticated == 1 }

        val uid = auth.currentUser!!.uid
        val profile = runBlocking { db.collection("users").document(uid).get().await() }
        assertEquals("newbie@example.com", profile.getString("email"))
        assertEquals("AMINA123", profile.getString("referralCodeUsed"))
        // The referral document is keyed by the new user's uid and names the code's owner as
        // referrer.
        val referral = runBlocking { db.collection("referrals").document(uid).get().await() }
        assertEquals(friendUid, referral.getString("referrerUid"))

        // Without a code the backend finds the new account eligible: the prompt shows instead.
        auth.signOut()
        round.intValue++
        compose.waitForIdle()
        field("Email").performTextInput("second@example.com")
        field("Password").performTextInput("pass-5678")
        compose.onNodeWithText("Create Account").performClick()
        waitForText("Got a referral code?")
        // The count stays at 1 because the prompt appears instead of calling onAuthenticated.
        assertEquals(1, authenticated)
    }

    @Test
    fun signInShowsTheAppsMessagesThenFinishes() {
        existingAccount("sam@example.com", "right-pass", "Sam")
        showAuth(isSignUp = false)

        compose.onNodeWithText("Sign In").performClick()
        // Submitting empty fields gives a validation message before any Auth call.
        waitForText("Please enter your email and password.")

        field("Email").performTextInput("nobody@example.com")
        field("Password").performTextInput("right-pass")
        compose.onNodeWithText("Sign In").performClick()
        // An address with no account gets its own message, different from the wrong-password one
        // checked next.
        waitForText("No account found with this email. Switch to 'Sign up now' below to create one.")

        field("Email").performTextClearance()
        field("Email").performTextInput("sam@example.com")
        field("Password").performTextClearance()
        field("Password").performTextInput("wrong-pass")
        compose.onNodeWithText("Sign In").performClick()
        waitForText("Incorrect password. Please verify your password or reset it.")
        // A wrong password must leave no user signed in.
        assertNull(auth.currentUser)

        field("Password").performTextClearance()
        field("Password").performTextInput("right-pass")
        compose.onNodeWithText("Sign In").performClick()
        compose.waitUntil(10_000) { authenticated == 1 }
        assertEquals("sam@example.com", auth.currentUser?.email)
    }

    @Test
    fun forgotPasswordSendsTheResetForTheTypedEmail() {
        existingAccount("sam@example.com", "right-pass", "Sam")
        showAuth(isSignUp = false)

        // The trailing space is typed on purpose; the dialog's field is then found by the address
        // without it.
        field("Email").performTextInput("sam@example.com ")
        compose.onNodeWithText("Forgot password?").performClick()
        // The dialog starts from the typed address.
        field("sam@example.com").assertExists()
        compose.onNodeWithText("Send Reset Link").performClick()
        // Waits for idle so the toast posted by the send is visible before it is read.
        compose.waitForIdle()
        assertEquals("If this account exists, we have sent a password reset email.", ShadowToast.getTextOfLatestToast())
        // A successful send closes the dialog.
        compose.onNodeWithText("Send Reset Link").assertDoesNotExist()

        compose.onNodeWithText("Forgot password?").performClick()
        field("sam@example.com").performTextClearance()
        compose.onNodeWithText("Send Reset Link").performClick()
        // A cleared address is refused with a toast; this is checked without idling, so the
        // message is shown at once.
        assertEquals("Please enter a valid email address.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun googleSignInStartsTheClientAndItsCredentialSignsIn() {
        showAuth(isSignUp = false)
        compose.onNodeWithText("Continue with Google").performClick()
        compose.waitForIdle()
        lateinit var started: Intent
        // Runs on the main thread once idle. It takes the intent the button started for a result
        // and answers it as cancelled with no data.
        compose.runOnIdle {
            val activity = shadowOf(compose.activity)
            val request = activity.nextStartedActivityForResult
            started = request.intent
            // A cancelled Google screen comes back without an account.
            activity.receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        }
        waitForText("Google sign in failed. Please try again.")
        // The client was built from default_web_client_id: its options travel in the intent.
        val config = started.getBundleExtra("config")!!.getParcelable<android.os.Parcelable>("config")!!
        val options = config.javaClass.declaredFields.first { it.type == GoogleSignInOptions::class.java }
            .apply { isAccessible = true }.get(config) as GoogleSignInOptions
        assertEquals(compose.activity.getString(R.string.default_web_client_id), options.serverClientId)

        // From the credential on, as the launcher's result hands it on.
        val claims = """{"sub":"g-42","email":"grace@gmail.com","name":"Grace Wanjiru"}"""
        // Only the middle segment carries data, the claims as unpadded base64url; the outer
        // segments are fixed letters.
        val idToken = "h." + Base64.getUrlEncoder().withoutPadding().encodeToString(claims.toByteArray()) + ".s"
        // Both states start in the opposite of their expected end, so the asserts show
        // signInWithGoogle cleared loading and left the error empty.
        val isLoading = mutableStateOf(true)
        val error = mutableStateOf("")
        var finished = 0
        // Called directly with the token, skipping the launcher. The profile written for the new
        // user must hold the claims' email and name, with "google" as the provider.
        runBlocking { signInWithGoogle(idToken, auth, { finished++ }, isLoading, error) }
        val uid = auth.currentUser!!.uid
        val profile = runBlocking { db.collection("users").document(uid).get().await() }
        assertEquals("grace@gmail.com", profile.getString("email"))
        assertEquals("Grace Wanjiru", profile.getString("displayName"))
        assertEquals("google", profile.getString("authProvider"))
        assertEquals(1, finished)
        assertFalse(isLoading.value)
        assertEquals("", error.value)
    }

    @Test
    fun theAuthRouteOpensAuthScreenInItsMode() {
        // The mode query parameter selects sign-up; the referral field, shown only in that mode,
        // confirms it below.
        ActivityScenario.launch<MainActivity>(Intent(compose.activity, MainActivity::class.java).putExtra("target_route", "auth?mode=signup")).also { scenarios += it }
        waitForText("Create your account")
        field("Referral code (optional)").assertExists()
        // currentRoute holds the route pattern, so it equals Screen.Auth.route whatever the query
        // was.
        assertEquals(Screen.Auth.route, AppNavigationManager.currentRoute)
    }

    @Test
    fun signOutClearsTheSession() {
        existingAccount("sam@example.com", "right-pass", "Sam")
        runBlocking { auth.signInWithEmailAndPassword("sam@example.com", "right-pass").await() }
        // Idles the main looper so UserSession takes in the sign-in before cachedUid is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(auth.currentUser!!.uid, UserSession.cachedUid)

        AuthRepository().signOut()
        // Idles again so the sign-out reaches UserSession before its fields are checked: uid
        // empty, flow null and isLoggedIn false.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(auth.currentUser)
        assertFalse(UserSession.isLoggedIn)
        assertEquals("", UserSession.cachedUid)
        assertNull(UserSession.currentUserFlow.value)
    }
}
