/*
 * Shows the signed-in user's purchase history. A one-time Firestore load fills four remembered
 * states, and on every recomposition the screen builds the visible list from them and the selected
 * tab. The user document gives the plan card its status, plan id and expiry. The orders and
 * entitlements collections, both queried by userId, are turned into TransactionItem values by
 * toTransaction, and an entitlement is dropped when an order already names its contentId. Rows are
 * drawn in a LazyColumn keyed by document id, and an empty filtered list is replaced by a single
 * empty-state item.
 */
package buzz.flicka.app.ui.history

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import buzz.flicka.app.ui.navigation.Screen
import buzz.flicka.app.ui.theme.flickaDark
import buzz.flicka.app.ui.theme.flickaGold
import buzz.flicka.app.ui.theme.flickaGreen
import buzz.flicka.app.ui.theme.netflixRed
import buzz.flicka.app.ui.theme.textPrimary
import buzz.flicka.app.ui.theme.textSecondary
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.tasks.await

/**
 * The tab labels are also the strings the filter in PurchaseHistoryScreen matches. A label the
 * filter does not name falls into its else branch and shows every transaction, which is how "All"
 * works.
 */
private val HISTORY_TABS = listOf("All", "Movies", "Subscriptions")

/**
 * The signed-in user's plan card, then their orders and entitlements, newest first, filtered by
 * tab. A signed-out user, or one with nothing bought, sees the empty state.
 */
@Composable
fun PurchaseHistoryScreen(onNavigate: (String) -> Unit, onBack: () -> Unit) {
    // These five states last as long as the screen stays in composition. The loader writes the
    // first four and the tab row writes selectedTab, so changing tabs never starts a new query.
    val hasActiveSubscription = remember { mutableStateOf(false) }
    val userPlanId = remember { mutableStateOf("") }
    val userPlanExpiresAtMs = remember { mutableStateOf<Long?>(null) }
    val transactions = remember { mutableStateOf<List<TransactionItem>>(emptyList()) }
    val selectedTab = remember { mutableStateOf(HISTORY_TABS[0]) }

    // Keyed on Unit, so the load runs once when the screen enters composition and is cancelled if
    // it leaves; entering composition again runs a new load.
    LaunchedEffect(Unit) {
        loadPurchaseHistory(hasActiveSubscription, userPlanId, userPlanExpiresAtMs, transactions)
    }

    // Recomputed on each recomposition from the full list, which is already sorted newest first,
    // so every tab keeps that order.
    val shown = transactions.value.filter {
        when (selectedTab.value) {
            "Movies" -> it.type == TransactionType.DJ_MOVIE
            "Subscriptions" -> it.type == TransactionType.SUBSCRIPTION
            else -> true
        }
    }

    Scaffold(containerColor = flickaDark, contentColor = textPrimary) { padding ->
        LazyColumn(modifier = Modifier.fillMaxSize().padding(padding)) {
            item {
                Row(
                    modifier = Modifier.fillMaxWidth().statusBarsPadding().padding(vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    PurchaseHistoryBackButton(onBack)()
                    Text(
                        "Purchase History",
                        color = textPrimary,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium
                    )
                }
            }
            // The plan card receives the three state holders themselves rather than their values,
            // so it sees whatever the loader writes.
            item { PlanBillingSectionItem(hasActiveSubscription, userPlanId, userPlanExpiresAtMs, onNavigate) }
            item { PurchaseHistoryTabRowItem(HISTORY_TABS, selectedTab)(this) }
            if (shown.isEmpty()) {
                item { PurchaseHistoryEmptyItem(onNavigate)(this) }
            } else {
                // Each row is keyed by its Firestore document id, so a row keeps its identity when
                // a tab change shifts its index. Lazy lists reject duplicate keys, so every shown
                // id must differ.
                items(
                    count = shown.size,
                    key = ItemKeyAt({ (it as TransactionItem).id }, shown)
                ) { index -> PurchaseHistoryItemContent(shown)(this, index) }
            }
        }
    }
}

private suspend fun loadPurchaseHistory(
    hasActiveSubscription: MutableState<Boolean>,
    userPlanId: MutableState<String>,
    userPlanExpiresAtMs: MutableState<Long?>,
    transactions: MutableState<List<TransactionItem>>,
) {
    // A signed-out user returns here before any query, which leaves every state at its default: no
    // subscription, an empty plan id and an empty list, so the empty state shows.
    val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return
    val db = FirebaseFirestore.getInstance()
    try {
        val userDoc = db.collection("users").document(uid).get().await()
        val expiresAtMs = userDoc.getTimestamp("subscriptionExpiresAt")?.toDate()?.time
        // getString gives null for a missing field, and Kotlin's nullable equals then yields
        // false. For example, status "Active" with no expiry counts as active, but "active" with
        // an expiry already in the past does not.
        hasActiveSubscription.value = userDoc.getString("subscriptionStatus").equals("active", ignoreCase = true) &&
            (expiresAtMs == null || expiresAtMs > System.currentTimeMillis())
        userPlanId.value = userDoc.getString("planId") ?: ""
        userPlanExpiresAtMs.value = expiresAtMs

        // The two queries run one after the other, and each is awaited before the next starts.
        val orders = db.collection("orders").whereEqualTo("userId", uid).get().await().documents
        val entitlements = db.collection("entitlements").whereEqualTo("userId", uid).get().await().documents
        // An entitlement granted by one of these orders is the same purchase: listed once.
        val orderedIds = orders.mapNotNull { it.get("contentId")?.toString() }.toSet()
        // Orders keep their own status, while entitlements are always marked completed. An
        // entitlement without a contentId never matches the set, so it is always listed. Sorting
        // by timestampMs in descending order puts records that lack createdAt, whose time is 0, at
        // the end.
        transactions.value = (orders.map { it.toTransaction(it.getString("status")) } +
            entitlements.filter { it.get("contentId")?.toString() !in orderedIds }.map { it.toTransaction("completed") })
            .sortedByDescending { it.timestampMs }
    } catch (_: Exception) {
        // Nothing loaded: the plan card stays unsubscribed and the empty state shows.
    }
}

/**
 * Builds one row from either an order or an entitlement document; the caller supplies the raw
 * status. The title falls back from contentTitle to contentId to "Purchase". Only a contentType of
 * exactly "subscription" makes a subscription; anything else, including null, makes a movie. A
 * missing amount reads as 0, and a missing createdAt gives time 0 and an empty date. Status is
 * matched case-insensitively: "Success" becomes COMPLETED, and null or any unlisted word becomes
 * PENDING.
 */
private fun DocumentSnapshot.toTransaction(status: String?): TransactionItem {
    val timestampMs = getTimestamp("createdAt")?.toDate()?.time ?: 0L
    return TransactionItem(
        id = id,
        title = getString("contentTitle") ?: get("contentId")?.toString() ?: "Purchase",
        type = if (getString("contentType") == "subscription") TransactionType.SUBSCRIPTION else TransactionType.DJ_MOVIE,
        amountKes = getLong("amount")?.toInt() ?: 0,
        date = if (timestampMs > 0) SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(Date(timestampMs)) else "",
        status = when (status?.lowercase()) {
            "completed", "active", "success" -> TransactionStatus.COMPLETED
            "failed" -> TransactionStatus.FAILED
            "cancelled" -> TransactionStatus.CANCELLED
            else -> TransactionStatus.PENDING
        },
        timestampMs = timestampMs,
    )
}

/** Title, date and kind on the left; amount and status on the right. */
@Composable
internal fun NetflixStyleTransactionRow(item: TransactionItem) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        // Weight 1 gives the title column all the width the amount column leaves, which keeps
        // amount and status against the right edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(item.title, color = textPrimary, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyLarge)
            val kind = if (item.type == TransactionType.SUBSCRIPTION) "Streaming pass" else "Movie purchase"
            // Blank parts are dropped before joining, so a row with no date shows only "Movie
            // purchase" rather than starting with a separator.
            Text(
                listOf(item.date, kind).filter { it.isNotBlank() }.joinToString(" · "),
                color = textSecondary,
                style = MaterialTheme.typography.bodySmall
            )
        }
        Column(horizontalAlignment = Alignment.End) {
            Text("KES ${item.amountKes}", color = textPrimary, fontWeight = FontWeight.Bold)
            // Turns the enum name into a label, for example CANCELLED into "Cancelled". The color
            // when below names every status, so a new status must be added there too.
            Text(
                item.status.name.lowercase().replaceFirstChar { it.uppercase() },
                color = when (item.status) {
                    TransactionStatus.COMPLETED -> flickaGreen
                    TransactionStatus.PENDING -> flickaGold
                    TransactionStatus.FAILED, TransactionStatus.CANCELLED -> netflixRed
                },
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}

/**
 * Empty-history message with a button that sends the Home route to onNavigate.
 */
@Composable
internal fun EmptyHistoryState(onNavigate: (String) -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("No purchases yet", color = textPrimary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(8.dp))
        Text(
            "Movies you buy and passes you get show up here.",
            color = textSecondary,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium
        )
        Spacer(Modifier.height(16.dp))
        Button(
            onClick = { onNavigate(Screen.Home.route) },
            colors = ButtonDefaults.buttonColors(containerColor = netflixRed, contentColor = Color.White)
        ) {
            Text("Browse Movies", fontWeight = FontWeight.Bold)
        }
    }
}
