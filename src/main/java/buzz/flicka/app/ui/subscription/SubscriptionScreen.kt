/*
 * Lists a fixed catalogue of streaming passes and a VIP plan, filtered by tab, and starts an
 * in-app checkout for the plan the user taps. A tap sets the shared selected plan and then either
 * sends a signed-out user to sign in or raises the checkout flag. That flag draws the checkout
 * dialog with the selected plan's price, and it is cleared when the dialog is dismissed or
 * succeeds. A separate helper builds a web checkout URL for the selected plan and tries a Custom
 * Tab before falling back to a plain browser intent.
 */
package buzz.flicka.app.ui.subscription

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import buzz.flicka.app.core.auth.AuthRepository
import buzz.flicka.app.ui.purchase.PaystackCheckoutDialog
import buzz.flicka.app.ui.theme.flickaDark
import buzz.flicka.app.ui.theme.textPrimary
import buzz.flicka.app.ui.theme.textSecondary
import com.google.firebase.auth.FirebaseUser

/**
 * The order of entries matters because the screen picks index 2 as its default. The id prefixes
 * drive the tab filter: "pass_" ids count as passes and only "vip_1m" counts as monthly. Ids must
 * be unique, since they are used as list item keys. Each priceKes value is the amount charged at
 * checkout; only the VIP entry sets regularPriceKes.
 */
val OFFICIAL_PLANS = listOf(
    OfficialPlan(
        id = "pass_6h",
        name = "6-Hour Pass",
        badge = "Quick Binge",
        priceKes = 20,
        durationLabel = "6 Hours",
        durationHours = 6,
        maxQuality = "720p HD",
        deviceLimit = 1,
        allowDownload = false,
        popular = false,
        colorType = "blue",
        features = listOf(
            "Stream as many movies as you want for 6 hours",
            "Clock starts immediately after payment",
            "1 device at a time",
            "Streaming only (downloads separate at KES 10)"
        ),
        foreverNote = "Want to keep a movie forever? Buy it for KES 10."
    ),
    OfficialPlan(
        id = "pass_12h",
        name = "12-Hour Night Pass",
        badge = "Night Binge",
        priceKes = 25,
        durationLabel = "12 Hours",
        durationHours = 12,
        maxQuality = "720p HD",
        deviceLimit = 1,
        allowDownload = false,
        popular = false,
        colorType = "blue",
        features = listOf(
            "Stream as many movies as you want for 12 hours",
            "Overnight movie binge",
            "1 device at a time",
            "Streaming only (downloads separate at KES 10)"
        ),
        foreverNote = "Want to keep a movie forever? Buy it for KES 10."
    ),
    OfficialPlan(
        id = "pass_24h",
        name = "24-Hour Pass",
        badge = "Most Popular",
        priceKes = 30,
        durationLabel = "24 Hours (1 Day)",
        durationHours = 24,
        maxQuality = "1080p Full HD",
        deviceLimit = 1,
        allowDownload = false,
        popular = true,
        colorType = "purple",
        features = listOf(
            "Stream unlimited movies for 24 hours",
            "Full 1080p high definition quality",
            "1 device at a time",
            "Streaming only (downloads separate at KES 10)"
        ),
        foreverNote = "Want to keep a movie forever? Buy it for KES 10."
    ),
    OfficialPlan(
        id = "pass_48h",
        name = "48-Hour Weekend Pass",
        badge = "Weekend Special",
        priceKes = 50,
        durationLabel = "48 Hours (2 Days)",
        durationHours = 48,
        maxQuality = "1080p Full HD",
        deviceLimit = 1,
        allowDownload = false,
        popular = false,
        colorType = "purple",
        features = listOf(
            "Stream unlimited movies for 48 hours",
            "Covers your entire weekend binge",
            "1 device at a time",
            "Streaming only (downloads separate at KES 10)"
        ),
        foreverNote = "Want to keep a movie forever? Buy it for KES 10."
    ),
    OfficialPlan(
        id = "pass_1w",
        name = "1-Week Pass",
        badge = "Best Value Pass",
        priceKes = 175,
        durationLabel = "7 Days (1 Week)",
        durationHours = 168,
        maxQuality = "1080p Full HD",
        deviceLimit = 1,
        allowDownload = false,
        popular = false,
        colorType = "purple",
        features = listOf(
            "Unlimited streaming for 7 days straight",
            "Works out to KES 25 a day",
            "1 device at a time",
            "Streaming only (downloads separate at KES 10)"
        ),
        foreverNote = "Want to keep a movie forever? Buy it for KES 10."
    ),
    // VIP 1M Plan (450 KES/month)
    OfficialPlan(
        id = "vip_1m",
        name = "1-Month VIP",
        badge = "VIP Access",
        priceKes = 450,
        regularPriceKes = 900,
        durationLabel = "30 Days (1 Month)",
        durationHours = 720,
        maxQuality = "1080p Ultra HD",
        deviceLimit = 2,
        allowDownload = true,
        popular = true,
        colorType = "gold",
        features = listOf(
            "Unlimited streaming of all movies for 30 days",
            "Only KES 15 per day (half the price of day passes)",
            "2 devices simultaneously",
            "5 offline downloads included per week"
        ),
        foreverNote = "Want to keep a movie forever? Buy it for KES 10."
    )
)

/**
 * Streaming Passes & VIP screen.
 *
 * CRITICAL: `handleStartSubscribe` ALWAYS opens the inline [PaystackCheckoutDialog]
 * and NEVER opens an external browser checkout URL.
 */
@Composable
fun SubscriptionScreen(
    onBack: () -> Unit,
    onSignIn: () -> Unit = {},
    sessionId: String? = null
) {
    // Needed by the sign-in toast, the success toast and the browser-opening helper.
    val context = LocalContext.current
    val authRepository = remember { AuthRepository() }
    // Seeding with currentUser lets the first frame already know whether someone is signed in,
    // before the flow emits anything.
    val user = authRepository.authStateFlow().collectAsState(initial = authRepository.currentUser)

    // This relies on the list order and on the list having at least three entries; reordering the
    // list changes which plan is preselected.
    val selectedPlan = remember { mutableStateOf(OFFICIAL_PLANS[2]) } // default is "24-Hour Pass"
    // Any value other than "passes" or "monthly" falls through to the else branch and shows every
    // plan.
    val category = remember { mutableStateOf("all") } // all, passes, monthly
    // This is the only switch for the checkout dialog below; it is set by handleStartSubscribe and
    // cleared by the dialog's callbacks.
    val showCheckout = remember { mutableStateOf(false) }

    // The filter is recomputed only when the tab value changes. For example, "passes" keeps the
    // five pass_ entries and "monthly" keeps just vip_1m.
    val filteredPlans = remember(category.value) {
        OFFICIAL_PLANS.filter { plan ->
            when (category.value) {
                "passes" -> plan.id.startsWith("pass_")
                "monthly" -> plan.id == "vip_1m"
                else -> true
            }
        }
    }

    // The Scaffold's inner padding is passed to the list, so content is not drawn under system or
    // scaffold areas.
    Scaffold(
        containerColor = flickaDark
    ) { padding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            contentPadding = PaddingValues(horizontal = 16.dp)
        ) {
            item {
                SubscriptionHeader(onBack)
            }

            item {
                // The MutableState itself is passed rather than its value, so the tab row can
                // change the category and re-key filteredPlans.
                SubscriptionFilterTabs(category)
            }

            // Keying items by plan id keeps each card's identity stable when the filter adds or
            // removes items around it.
            items(filteredPlans, key = { it.id }) { plan ->
                val isSelected = selectedPlan.value.id == plan.id
                // There is no separate select step: a single tap both highlights the card and asks
                // to start checkout. The background tint follows selectedPlan, so it moves even
                // when the user is sent to sign in instead of checkout.
                Surface(
                    onClick = { handleStartSubscribe(context, onSignIn, selectedPlan, user, showCheckout, plan) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 6.dp),
                    shape = RoundedCornerShape(16.dp),
                    color = if (isSelected) textPrimary.copy(alpha = 0.12f) else Color.White.copy(alpha = 0.05f)
                ) {
                    // Each card draws only the plan name and its KES price. Badge, duration,
                    // quality and features are not read here.
                    Column(modifier = Modifier.padding(16.dp)) {
                        Text(
                            text = plan.name,
                            color = textPrimary,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.titleMedium
                        )
                        Text(
                            text = "KES ${plan.priceKes}",
                            color = textSecondary
                        )
                    }
                }
            }
        }
    }

    // The dialog sits outside the Scaffold and appears on the recomposition after showCheckout
    // turns true.
    if (showCheckout.value) {
        // The plan is read once here, so the price, the title and the success toast all describe
        // the same plan.
        val planToPurchase = selectedPlan.value
        // The plan id is passed as planId, and as contentId unless a TV checkout session is paid.
        // The price sent for payment comes straight from the OfficialPlan entry.
        PaystackCheckoutDialog(
            amountKes = planToPurchase.priceKes,
            contentId = sessionId ?: planToPurchase.id,
            contentType = "subscription",
            contentTitle = planToPurchase.name,
            planId = planToPurchase.id,
            onDismiss = {
                showCheckout.value = false
            },
            onSuccess = {
                showCheckout.value = false
                Toast.makeText(context, "${planToPurchase.name} Activated! Enjoy unlimited streaming.", Toast.LENGTH_LONG).show()
                onBack()
            }
        )
    }
}

/**
 * At the call site onSignInRequired is onSignIn, so a signed-out user is sent to sign in.
 */
private fun handleStartSubscribe(
    context: Context,
    onSignInRequired: () -> Unit,
    selectedPlan: MutableState<OfficialPlan>,
    user: State<FirebaseUser?>,
    showCheckout: MutableState<Boolean>,
    plan: OfficialPlan
) {
    // The selection is stored before the sign-in check, so a signed-out user who returns and taps
    // again starts from the plan they chose.
    selectedPlan.value = plan
    // With no signed-in user, the function shows a toast, hands control to the sign-in callback
    // and returns early, so the checkout flag stays false.
    if (user.value == null) {
        Toast.makeText(context, "Please sign in or create an account to get a streaming pass", Toast.LENGTH_LONG).show()
        onSignInRequired()
        return
    }
    // Always open inline payment gateway modal, NEVER open browser URL
    showCheckout.value = true
}

/**
 * Opens the web checkout for the selected plan in Chrome Custom Tabs,
 * falling back to a plain browser intent.
 */
private fun openPaystackFallback(
    context: Context,
    selectedPlan: MutableState<OfficialPlan>
) {
    // Uri.Builder encodes the plan id as a query value. For vip_1m the result ends in
    // /checkout?type=subscription&planId=vip_1m.
    val url = Uri.Builder()
        .scheme("https")
        .authority("shop.example")
        .appendPath("checkout")
        .appendQueryParameter("type", "subscription")
        .appendQueryParameter("planId", selectedPlan.value.id)
        .build()
    // The attempts are nested: a failure here moves on to the generic view intent, and a failure
    // there ends in a message only.
    try {
        val customTabsIntent = CustomTabsIntent.Builder()
            .setShowTitle(true)
            .build()
        // launchUrl starts an activity, so it can throw when nothing on the device can handle the
        // URL; the catch covers that case.
        customTabsIntent.launchUrl(context, url)
    } catch (e: Exception) {
        try {
            // A plain ACTION_VIEW intent lets any app that can open the URL handle it, for devices
            // where the Custom Tab could not be launched.
            val intent = Intent(Intent.ACTION_VIEW, url)
            context.startActivity(intent)
        } catch (ex: Exception) {
            // This runs only when both launch attempts threw. No checkout page opened, so the
            // message tells the user nothing was charged.
            Toast.makeText(context, "Could not open secure checkout. No payment was made.", Toast.LENGTH_LONG).show()
        }
    }
}
