/*
 * Builds the scrollable body of the subscription screen as one lazy column: header, intro, filter
 * tabs, one row per plan, then a footer. The mutable state holders come from the caller and are
 * passed down unchanged, so the tabs and plan rows update state the caller owns.
 */
package buzz.flicka.app.ui.subscription

import android.content.Context
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.google.firebase.auth.FirebaseUser

/** Scaffolded lazy list body for [SubscriptionScreen]. */
@Composable
internal fun SubscriptionScreenContent(
    padding: PaddingValues,
    displayedPlans: List<OfficialPlan>,
    onBack: () -> Unit,
    filterTab: MutableState<String>,
    selectedPlan: MutableState<OfficialPlan?>,
    user: State<FirebaseUser?>,
    context: Context,
    onNavigateToAuth: () -> Unit,
    showPaystackCheckout: MutableState<Boolean>,
) {
    // Scaffold padding is applied first so content clears the bars, then a 16dp horizontal inset.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding)
            .padding(horizontal = 16.dp)
    ) {
        item { SubscriptionHeader(onBack = onBack) }
        item { SubscriptionIntro() }
        item {
            // The tabs write to filterTab. This list does no filtering itself and shows
            // displayedPlans exactly as given.
            SubscriptionFilterTabs(filterTab = filterTab)
        }
        // One item per plan. An empty list leaves only the header, intro, tabs and footer. All
        // rows share one selectedPlan and one showPaystackCheckout state.
        items(displayedPlans.size) { idx ->
            val plan = displayedPlans[idx]
            SubscriptionPlanRow(
                plan = plan,
                selectedPlan = selectedPlan,
                user = user,
                context = context,
                onNavigateToAuth = onNavigateToAuth,
                showPaystackCheckout = showPaystackCheckout,
            )
        }
        // The footer is the last list item, so it scrolls with the plans.
        item { SubscriptionFooter() }
    }
}
