/*
 * The pieces SubscriptionScreenContent lays out (header, intro, filter tabs, one row per plan,
 * footer) and the actions a plan card runs, in the style of SubscriptionScreen. A plan row is
 * PlanListItem drawn for that one plan.
 */
package buzz.flicka.app.ui.subscription

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import buzz.flicka.app.ui.theme.TextPrimary
import buzz.flicka.app.ui.theme.TextSecondary
import com.google.firebase.auth.FirebaseUser

/** Back arrow and title. */
@Composable
internal fun SubscriptionHeader(onBack: () -> Unit) {
    // statusBarsPadding pushes the row below the status bar when the screen is drawn under it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A tap only calls onBack. Leaving the screen is up to the caller.
        IconButton(onClick = onBack) {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "Back",
                tint = TextPrimary
            )
        }
        Spacer(modifier = Modifier.width(6.dp))
        Text(
            text = "Streaming Passes & VIP",
            color = TextPrimary,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium
        )
    }
}

@Composable
internal fun SubscriptionIntro() {
    Text(
        text = "Pick a pass: unlimited streaming until it ends.",
        color = TextSecondary,
        style = MaterialTheme.typography.bodyMedium
    )
}

/** The same keys as SubscriptionScreen's filter: "all", "passes", "monthly". */
@Composable
internal fun SubscriptionFilterTabs(filterTab: MutableState<String>) {
    // Three pill-shaped tabs, 8.dp apart.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Each pair is the key written to filterTab and the label shown. Selection compares keys,
        // so a label can be renamed without touching the filter.
        listOf("all" to "All", "passes" to "Passes", "monthly" to "Monthly").forEach { (key, label) ->
            val isSelected = filterTab.value == key
            // The tab whose key equals filterTab gets a 15% white fill and the others stay
            // transparent. If filterTab holds a key that is not in this list, no tab looks
            // selected.
            Surface(
                onClick = { filterTab.value = key },
                shape = RoundedCornerShape(50),
                color = if (isSelected) TextPrimary.copy(alpha = 0.15f) else Color.Transparent
            ) {
                Text(
                    text = label,
                    color = if (isSelected) Color.White else TextSecondary,
                    fontSize = 12.sp,
                    fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
                )
            }
        }
    }
}

/**
 * Draws one plan inside a lazy list by building PlanListItem for a one-plan list and running its
 * item content here.
 */
@Composable
internal fun LazyItemScope.SubscriptionPlanRow(
    plan: OfficialPlan,
    selectedPlan: MutableState<OfficialPlan?>,
    user: State<FirebaseUser?>,
    context: Context,
    onNavigateToAuth: () -> Unit,
    showPaystackCheckout: MutableState<Boolean>,
) {
    // The result of PlanListItem is invoked with this LazyItemScope and index 0. Index 0 is the
    // only index a one-element list has.
    PlanListItem(listOf(plan), selectedPlan, user, context, onNavigateToAuth, showPaystackCheckout)(this, 0)
}

/** Every plan carries the same note about buying a movie outright. */
@Composable
internal fun SubscriptionFooter() {
    // first() throws if OFFICIAL_PLANS is empty, so at least one plan must exist for the footer to
    // draw.
    Text(
        text = OFFICIAL_PLANS.first().foreverNote,
        color = TextSecondary,
        style = MaterialTheme.typography.bodySmall,
        modifier = Modifier.padding(vertical = 16.dp)
    )
}

/**
 * Returns a lambda, so nothing changes until it is invoked. When invoked, it records the selection
 * and does not start checkout.
 */
internal fun selectPlanAction(plan: OfficialPlan, selectedPlan: MutableState<OfficialPlan?>): () -> Unit = {
    selectedPlan.value = plan
}

/** Like SubscriptionScreen's handleStartSubscribe: no checkout opens without a signed-in user. */
internal fun planCheckoutAction(
    plan: OfficialPlan,
    context: Context,
    onNavigateToAuth: () -> Unit,
    selectedPlan: MutableState<OfficialPlan?>,
    user: State<FirebaseUser?>,
    showPaystackCheckout: MutableState<Boolean>,
): () -> Unit = {
    selectedPlan.value = plan
    if (user.value == null) {
        // selectedPlan is written before this check, so a signed-out tap still leaves the plan
        // selected. The toast uses the long duration.
        Toast.makeText(context, "Please sign in or create an account to get a streaming pass", Toast.LENGTH_LONG).show()
        // Sends the user to sign in after the toast. This path never sets the checkout flag.
        onNavigateToAuth()
    } else {
        // This is the only place checkout is opened, and the plan it uses is the one just written
        // to selectedPlan.
        showPaystackCheckout.value = true
    }
}

/**
 * Kotlin's uppercase() ignores the device locale, so a badge of "popular" becomes "POPULAR"
 * everywhere, and an empty badge stays empty.
 */
internal fun OfficialPlan.popularBadgeLabel(): String = badge.uppercase()

@Composable
internal fun ButtonLabel(plan: OfficialPlan) {
    // For a plan named "Weekly", this shows "Get Weekly".
    Text(text = "Get ${plan.name}", fontWeight = FontWeight.Bold)
}
