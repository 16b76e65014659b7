/*
 * Opens MainActivity on the subscription, purchase history and TV checkout routes. It checks the
 * plan list and its filter, the sign-in detour, the pending order a checkout writes, the history
 * built from orders, entitlements and the user's plan, and the Paystack page the checkout loads.
 * checkoutOrder signs in, picks a plan and returns the single order that was written.
 * payAndSeeItRefused then opens the web checkout from the still-open dialog and reports a payment
 * through its JavaScript bridge, expecting verification to fail and the order to stay pending.
 */
package buzz.flicka.app.ui.purchase

import android.content.Context
import android.content.Intent
import android.os.Looper.getMainLooper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import buzz.flicka.app.LocalBackend
import buzz.flicka.app.MainActivity
import buzz.flicka.app.ui.navigation.AppNavigationManager
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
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
import org.robolectric.shadows.ShadowDialog

/** Subscription plans, the Paystack checkout (unpaid here), purchase history and TV checkout, through MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h3000dp")
class PurchasesTest {

    /**
     * Each launched activity, closed in closeActivities; the history test removes and closes the
     * latest one itself before relaunching.
     */
    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    @After
    fun closeActivities() = scenarios.forEach { it.close() }
    @get:Rule
    val compose = createEmptyComposeRule()

    private val db get() = FirebaseFirestore.getInstance()

    @Before
    fun setUp() {
        FirebaseAuth.resetForTests()
        FirebaseFirestore.resetForTests()
        LocalBackend.url
        // The current route is shared across tests, so it is cleared to keep an earlier test's
        // route from satisfying a wait.
        AppNavigationManager.currentRoute = null
    }

    /**
     * Creates and signs in the same buyer each time, which works because setUp resets the auth
     * backend first.
     */
    private fun signIn(): String = runBlocking {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("buyer@flicka.test", "secret-pass").await().user!!.uid
    }

    /**
     * Blocks until the write completes, so the next launch sees it.
     */
    private fun put(collection: String, id: String, data: Map<String, Any?>) =
        runBlocking { db.collection(collection).document(id).set(data).await() }

    /**
     * Every order whose userId matches, in whatever order the query returns them.
     */
    private fun orders(uid: String): List<DocumentSnapshot> =
        runBlocking { db.collection("orders").whereEqualTo("userId", uid).get().await().documents }

    private fun launchOn(route: String) {
        val context = ApplicationProvider.getApplicationContext<Context>()
        ActivityScenario.launch<MainActivity>(Intent(context, MainActivity::class.java).putExtra("target_route", route)).also { scenarios += it }
    }

    /**
     * Substring match for up to 20 s, so text inside a longer label, such as a price line, is
     * found.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(20_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Depth-first search over child views for the first WebView.
     */
    private fun findWebView(view: View): WebView? = view as? WebView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { findWebView(group.getChildAt(it)) } }

    /** Signs in, opens [route], picks [plan] and returns the order its checkout writes. */
    private fun checkoutOrder(route: String, plan: String): DocumentSnapshot {
        val uid = signIn()
        launchOn(route)
        waitForText(plan)
        compose.onNodeWithText(plan).performClick()
        waitForText("Amount:")
        // The order write may land after the dialog shows, so the wait polls until one exists;
        // single then requires exactly one.
        compose.waitUntil(10_000) { orders(uid).isNotEmpty() }
        return orders(uid).single()
    }

    /**
     * Opens the web checkout from the open checkout dialog and checks the page it loads for [order];
     * then has that page report a payment, as Paystack's callback would: the app sends it to
     * fulfilment, which refuses, and the failure shows.
     */
    private fun payAndSeeItRefused(order: DocumentSnapshot) {
        compose.onNodeWithText("Pay with Mobile Money / Card").performClick()
        compose.waitForIdle()
        // The web checkout sits in a dialog window, so the search starts from the latest dialog's
        // decor view.
        val webView = findWebView(ShadowDialog.getLatestDialog().window!!.decorView)!!
        val page = shadowOf(webView).lastLoadDataWithBaseURL
        assertEquals(LocalBackend.url + "paystack", page.baseUrl)
        // The page must carry the order id as ref and the amount times 100, so an order of 30
        // gives 3000.
        assertTrue(page.data.contains("\"ref\":\"${order.id}\"") && page.data.contains("\"amount\":${order.getLong("amount")!! * 100}"))

        val bridge = shadowOf(webView).getJavascriptInterface("FlickaCheckout")
        // Calls the bridge's success method by reflection with a payment reference, as the page
        // would.
        bridge.javaClass.getMethod("success", String::class.java).apply { isAccessible = true }.invoke(bridge, "ps_ref_1")
        // Runs the main looper so the posted handling of the callback happens before the wait.
        shadowOf(getMainLooper()).idle()
        waitForText("Payment not verified.")
        compose.onNodeWithText("Verification Issue").assertExists()
        // A refused verification must leave the order pending.
        assertEquals("pending", orders(order.getString("userId")!!).single().getString("status"))
    }

    @Test
    fun plansFilterSignInAndCheckout() {
        launchOn("subscription")
        waitForText("Streaming Passes & VIP")
        for (plan in listOf("6-Hour Pass", "24-Hour Pass", "1-Week Pass", "1-Month VIP")) waitForText(plan)
        compose.onNodeWithText("Monthly").performClick()
        // The Monthly filter must remove the 6-Hour Pass.
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("6-Hour Pass")).fetchSemanticsNodes().isEmpty() }

        compose.onNodeWithText("1-Month VIP").performClick()
        // Picking a plan while signed out must go to the auth route without opening the checkout.
        compose.waitUntil(10_000) { AppNavigationManager.currentRoute == "auth?mode={mode}" }
        assertTrue(compose.onAllNodes(hasText("Amount:")).fetchSemanticsNodes().isEmpty())

        signIn()
        // Going back from auth returns to the plans, now signed in.
        scenarios.last().onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitForText("1-Month VIP")
        compose.onNodeWithText("1-Month VIP").performClick()
        waitForText("Amount:")
        // KES 450 is expected twice once the checkout shows for the monthly plan.
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("KES 450")).fetchSemanticsNodes().size == 2 }
    }

    @Test
    fun checkoutWritesThePendingOrderAndThePaymentIsRefused() {
        val order = checkoutOrder("subscription", "24-Hour Pass")
        // Values are compared as text, so the stored amount, 30 for the 24-hour pass, matches
        // whatever number type it was written as.
        assertEquals(
            listOf("pending", "subscription", "pass_24h", "pass_24h", "24-Hour Pass", "30", "buyer@flicka.test"),
            listOf("status", "contentType", "contentId", "planId", "contentTitle", "amount", "userEmail").map { order.get(it).toString() }
        )
        payAndSeeItRefused(order)
    }

    @Test
    fun historyListsOrdersEntitlementsAndThePlanOrTheEmptyState() {
        val uid = signIn()
        launchOn("purchase_history")
        // With no orders, entitlements or plan, both empty states show.
        waitForText("No purchases yet")
        compose.onNodeWithText("No Active Subscription").assertExists()

        val day = 86_400L
        val now = System.currentTimeMillis() / 1000
        // An active 24-hour plan expiring one day from now, counted in seconds since the epoch.
        put("users", uid, mapOf("subscriptionStatus" to "active", "planId" to "pass_24h", "subscriptionExpiresAt" to Timestamp(now + day, 0)))
        put("orders", "o1", mapOf("userId" to uid, "contentId" to "dj-50", "contentType" to "dj_movie", "contentTitle" to "Night Raid",
            "amount" to 10, "status" to "completed", "createdAt" to Timestamp(now - 2 * day, 0)))
        put("orders", "o2", mapOf("userId" to uid, "contentId" to "pass_48h", "contentType" to "subscription", "contentTitle" to "48-Hour Weekend Pass",
            "amount" to 50, "status" to "pending", "createdAt" to Timestamp(now - day, 0)))
        put("entitlements", "e1", mapOf("userId" to uid, "contentId" to "dj-60", "contentType" to "dj_series", "contentTitle" to "Vikings",
            "amount" to 20, "status" to "active"))
        // e2 repeats o1's content, dj-50 Night Raid, and the history must still list Night Raid
        // only once.
        put("entitlements", "e2", mapOf("userId" to uid, "contentId" to "dj-50", "contentTitle" to "Night Raid", "status" to "active"))
        // Another user's order must not be listed.
        put("orders", "other", mapOf("userId" to "someone-else", "contentTitle" to "Not Mine", "amount" to 10, "status" to "completed"))

        // Relaunching makes the history load again with the new documents.
        scenarios.removeLast().close()
        launchOn("purchase_history")
        waitForText("Night Raid")
        waitForText("48-Hour Weekend Pass")
        // The plan shows by its display name, not by its planId.
        compose.onNodeWithText("24-Hour Daily Pass").assertExists()
        // The pending pass order shows its amount and a Pending status.
        compose.onNodeWithText("KES 50").assertExists()
        compose.onNodeWithText("Pending").assertExists()
        compose.onNodeWithText("Vikings").assertExists()
        assertEquals(1, compose.onAllNodes(hasText("Night Raid")).fetchSemanticsNodes().size)
        assertTrue(compose.onAllNodes(hasText("Not Mine")).fetchSemanticsNodes().isEmpty())

        compose.onNodeWithText("Subscriptions").performClick()
        // The Subscriptions filter hides the series entitlement and keeps the pending subscription
        // order.
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Vikings")).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Pending").assertExists()
    }

    @Test
    fun tvCheckoutPaysTheTvSessionThroughTheSubscriptionCheckout() {
        // The TV session id from the route becomes the order's contentId.
        val order = checkoutOrder("tv_checkout?session=tv-session-7", "1-Week Pass")
        // The 1-week pass is expected under planId pass_1w at an amount of 175.
        assertEquals(
            listOf("tv-session-7", "subscription", "pass_1w", "175"),
            listOf("contentId", "contentType", "planId", "amount").map { order.get(it).toString() }
        )
        payAndSeeItRefused(order)
    }
}
