/*
 * Builds the signed-in user's notification inbox by merging several Firestore queries into one
 * list of NotificationItem, then shows it with All/Unread filtering and Today/Earlier sections.
 * NotificationsScreen keeps three pieces of remembered state: the list, the selected filter and a
 * loading flag. A LaunchedEffect keyed on the user's uid fills the list once per user, and
 * everything rendered below is derived from that state on each recomposition. Small private
 * mappers turn raw document fields into a type, icon, colours, relative time text and group label.
 * markAllRead and markItemRead write read flags back through readFlagOf, which chooses the
 * movie_requests or notifications document from the item id prefix, and then replace the same
 * MutableState so the screen recomposes.
 */
package buzz.flicka.app.ui.notifications

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material.icons.filled.LocalOffer
import androidx.compose.material.icons.filled.MonetizationOn
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.NotificationsNone
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import buzz.flicka.app.data.trial.FreeTrialRepository
import buzz.flicka.app.ui.navigation.Screen
import buzz.flicka.app.ui.theme.DividerDark
import buzz.flicka.app.ui.theme.FlickaBlue
import buzz.flicka.app.ui.theme.FlickaCard
import buzz.flicka.app.ui.theme.FlickaCardBorder
import buzz.flicka.app.ui.theme.FlickaCardDark
import buzz.flicka.app.ui.theme.FlickaDark
import buzz.flicka.app.ui.theme.FlickaGold
import buzz.flicka.app.ui.theme.FlickaPurple
import buzz.flicka.app.ui.theme.FlickaRed
import buzz.flicka.app.ui.theme.NetflixRed
import buzz.flicka.app.ui.theme.TextPrimary
import buzz.flicka.app.ui.theme.TextSecondary
import buzz.flicka.app.ui.theme.TextTertiary
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import java.util.Calendar
import java.util.Date

/**
 * Maps each NotificationType to its icon. The when has no else branch, so a new NotificationType
 * value will not compile until this function, notificationIconColor and notificationIconBg all
 * handle it.
 */
private fun notificationIcon(type: NotificationType): ImageVector = when (type) {
    NotificationType.PURCHASE       -> Icons.Default.MonetizationOn
    NotificationType.SUBSCRIPTION   -> Icons.Default.Star
    NotificationType.SYSTEM         -> Icons.Default.Notifications
    NotificationType.PROMO          -> Icons.Default.LocalOffer
    NotificationType.TRIAL          -> Icons.Default.CardGiftcard
    NotificationType.REQUEST_UPDATE -> Icons.Default.Movie
}

/**
 * Foreground tint for the icon. The TRIAL and REQUEST_UPDATE literals are the same ones
 * NotificationCard uses for its accent bar, so change them together.
 */
private fun notificationIconColor(type: NotificationType): Color = when (type) {
    NotificationType.PURCHASE       -> FlickaGold
    NotificationType.SUBSCRIPTION   -> FlickaPurple
    NotificationType.SYSTEM         -> FlickaBlue
    NotificationType.PROMO          -> FlickaRed
    NotificationType.TRIAL          -> Color(0xFFFFB300)
    NotificationType.REQUEST_UPDATE -> Color(0xFF00E676) // Green for admin responses/replies
}

/**
 * Circle background behind the icon: the same hue as notificationIconColor at low alpha, 0.15, or
 * 0.18 for TRIAL.
 */
private fun notificationIconBg(type: NotificationType): Color = when (type) {
    NotificationType.PURCHASE       -> FlickaGold.copy(alpha = 0.15f)
    NotificationType.SUBSCRIPTION   -> FlickaPurple.copy(alpha = 0.15f)
    NotificationType.SYSTEM         -> FlickaBlue.copy(alpha = 0.15f)
    NotificationType.PROMO          -> FlickaRed.copy(alpha = 0.15f)
    NotificationType.TRIAL          -> Color(0xFFFFB300).copy(alpha = 0.18f)
    NotificationType.REQUEST_UPDATE -> Color(0xFF00E676).copy(alpha = 0.15f)
}

/**
 * Turns an epoch-millisecond time into a short relative label, using truncating integer division
 * at each step. Example: 90 minutes ago gives minutes 90 and hours 1, so "1h ago"; 10 days gives
 * "1w ago"; 45 days gives "1mo ago" with 30-day months. Zero or negative input yields "Recently",
 * and a future time yields "Just now". The label is computed once when the item is built, so it
 * does not advance while the screen stays open.
 */
private fun formatTimeAgo(timeMillis: Long): String {
    if (timeMillis <= 0) return "Recently"
    val diff    = System.currentTimeMillis() - timeMillis
    if (diff < 0) return "Just now"
    val seconds = diff / 1000
    val minutes = seconds / 60
    val hours   = minutes / 60
    val days    = hours / 24
    return when {
        minutes < 1  -> "Just now"
        minutes < 60 -> "${minutes}m ago"
        hours < 24   -> "${hours}h ago"
        // This branch is only reached after hours < 24 fails, so "Yesterday" means 24 to 47 hours
        // elapsed, not the previous calendar day.
        days == 1L   -> "Yesterday"
        days < 7     -> "${days}d ago"
        days < 30    -> "${days / 7}w ago"
        else         -> "${days / 30}mo ago"
    }
}

/**
 * Returns "Today" only when the time has the same year and day-of-year as now in the device's
 * default time zone, and "Earlier" otherwise. Example: an item from 23:59 seen at 00:05 is
 * "Earlier" even though formatTimeAgo shows "6m ago". Non-positive times count as "Today". These
 * two strings must match groupOrder in NotificationsScreen, or the items are not rendered.
 */
private fun computeGroup(timeMillis: Long): String {
    if (timeMillis <= 0) return "Today"
    val now  = Calendar.getInstance()
    val then = Calendar.getInstance().apply { timeInMillis = timeMillis }
    return when {
        now.get(Calendar.YEAR)         != then.get(Calendar.YEAR)        -> "Earlier"
        now.get(Calendar.DAY_OF_YEAR)  != then.get(Calendar.DAY_OF_YEAR) -> "Earlier"
        else                                                               -> "Today"
    }
}

/**
 * Maps a stored type string case-insensitively. "free_trial" and "trial" share TRIAL,
 * "movie_request_update" and "user_reply" share REQUEST_UPDATE, and any other value falls back to
 * SYSTEM. That includes the "system" default that callers pass when the field is missing.
 */
private fun typeFor(raw: String): NotificationType = when (raw.lowercase()) {
    "purchase"                -> NotificationType.PURCHASE
    "subscription"            -> NotificationType.SUBSCRIPTION
    "promo"                   -> NotificationType.PROMO
    "free_trial", "trial"     -> NotificationType.TRIAL
    "movie_request_update",
    "user_reply"              -> NotificationType.REQUEST_UPDATE
    else                      -> NotificationType.SYSTEM
}

/**
 * Converts a stored time field to epoch milliseconds. A Firestore Timestamp or java.util.Date
 * converts directly, and any Number is taken as already being milliseconds. A missing or
 * other-typed value becomes the current time, so such an item shows "Just now", groups under Today
 * and sorts near the top.
 */
private fun timeOf(value: Any?): Long = when (value) {
    is Timestamp -> value.toDate().time
    is Date      -> value.time
    is Number    -> value.toLong()
    else         -> System.currentTimeMillis()
}

// ─────────────────────────────────────────────────────────────────────────────
//  NOTIFICATIONS SCREEN
// ─────────────────────────────────────────────────────────────────────────────
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NotificationsScreen(
    onNavigate: (String) -> Unit,
    onBack: () -> Unit
) {
    // currentUser is read on each composition. The LaunchedEffect below restarts only when a
    // recomposition sees a different uid.
    val auth    = FirebaseAuth.getInstance()
    val db      = FirebaseFirestore.getInstance()
    val user    = auth.currentUser
    val scope   = rememberCoroutineScope()
    val context = LocalContext.current

    // Single source of truth for the list. The effect replaces it, and markAllRead, markItemRead
    // and the child composables receive this MutableState and replace it with updated copies.
    val notifications    = remember { mutableStateOf<List<NotificationItem>>(emptyList()) }
    // The filter is compared as a raw string; any value other than "Unread" shows every item.
    val selectedFilter   = remember { mutableStateOf("All") } // "All" or "Unread"
    // Starts true, so the spinner shows until the first load finishes instead of the empty state
    // flashing.
    val isLoading        = remember { mutableStateOf(true) }

    // With no user, this clears the list and turns loading off so the sign-in prompt renders.
    // Otherwise it runs the five sources below in order. Each source sits in its own try, so a
    // failing query only drops its own results and the rest still appear.
    LaunchedEffect(user?.uid) {
        if (user == null) {
            notifications.value = emptyList()
            isLoading.value     = false
            return@LaunchedEffect
        }
        isLoading.value = true
        val allResults  = mutableListOf<NotificationItem>()
        // seen.add returns false for an id already present, which is how each query skips
        // duplicates. Request replies add their own req_reply_ ids here too, keeping every
        // LazyColumn key unique.
        val seen        = mutableSetOf<String>()

        // 1. Personal notifications by UID
        try {
            // Direct notifications matched on the uid. Missing fields fall back to defaults: type
            // "system", a generic title, an empty message, and unread. movieId is taken from
            // movieId, contentId or targetId in that order, and link prefers actionUrl over link.
            val snap = db.collection("notifications")
                .whereEqualTo("recipientUid", user.uid)
                .get().await()
            snap.documents.forEach { doc ->
                if (seen.add(doc.id)) {
                    val ts = timeOf(doc.get("createdAt"))
                    allResults += NotificationItem(
                        id      = doc.id,
                        type    = typeFor(doc.getString("type") ?: "system"),
                        title   = doc.getString("title") ?: "Flicka Notification",
                        message = doc.getString("message") ?: "",
                        timeAgo = formatTimeAgo(ts),
                        isRead  = doc.getBoolean("read") ?: false,
                        group   = computeGroup(ts),
                        time    = ts,
                        link    = doc.getString("actionUrl") ?: doc.getString("link"),
                        movieTitle = doc.getString("movieTitle"),
                        movieId = doc.getString("movieId") ?: doc.getString("contentId") ?: doc.getString("targetId")
                    )
                }
            }
        } catch (_: Exception) {}

        // 2. Personal notifications by email
        try {
            // Same mapping as the uid query, for documents whose recipientUid holds the account
            // email exactly as returned. Unlike the request lookup below, it is not trimmed or
            // lowercased. The query is skipped when the account has no email.
            user.email?.let { email ->
                val snap = db.collection("notifications")
                    .whereEqualTo("recipientUid", email)
                    .get().await()
                snap.documents.forEach { doc ->
                    if (seen.add(doc.id)) {
                        val ts = timeOf(doc.get("createdAt"))
                        allResults += NotificationItem(
                            id      = doc.id,
                            type    = typeFor(doc.getString("type") ?: "system"),
                            title   = doc.getString("title") ?: "Flicka Notification",
                            message = doc.getString("message") ?: "",
                            timeAgo = formatTimeAgo(ts),
                            isRead  = doc.getBoolean("read") ?: false,
                            group   = computeGroup(ts),
                            time    = ts,
                            link    = doc.getString("actionUrl") ?: doc.getString("link"),
                            movieTitle = doc.getString("movieTitle"),
                            movieId = doc.getString("movieId") ?: doc.getString("contentId") ?: doc.getString("targetId")
                        )
                    }
                }
            }
        } catch (_: Exception) {}

        // 3. Broadcast / announcements
        try {
            // Broadcasts addressed to "all", at most 20 documents, with no ordering in the query.
            // Unlike personal items, a missing read field defaults to true, so broadcasts do not
            // count as unread unless the document sets read to false. They carry no movieTitle.
            val snap = db.collection("notifications")
                .whereEqualTo("recipientUid", "all")
                .limit(20)
                .get().await()
            snap.documents.forEach { doc ->
                if (seen.add(doc.id)) {
                    val ts = timeOf(doc.get("createdAt"))
                    allResults += NotificationItem(
                        id      = doc.id,
                        type    = typeFor(doc.getString("type") ?: "system"),
                        title   = doc.getString("title") ?: "Flicka Announcement",
                        message = doc.getString("message") ?: "",
                        timeAgo = formatTimeAgo(ts),
                        isRead  = doc.getBoolean("read") ?: true,
                        group   = computeGroup(ts),
                        time    = ts,
                        link    = doc.getString("actionUrl") ?: doc.getString("link"),
                        movieId = doc.getString("movieId") ?: doc.getString("contentId") ?: doc.getString("targetId")
                    )
                }
            }
        } catch (_: Exception) {}

        // 4. Admin replies to the user's movie requests
        try {
            // Request documents are looked up by the uid and, when the account has a non-blank
            // email, by that email trimmed and lowercased.
            val identifiers = mutableListOf<String>()
            identifiers.add(user.uid)
            user.email?.let { e -> if (e.isNotBlank()) identifiers.add(e.trim().lowercase()) }

            for (identifier in identifiers) {
                // A failure for one identifier only skips that identifier
                try {
                    // Identifiers containing "@" are queried on userEmail, and all others on
                    // userId.
                    val fieldName = if (identifier.contains("@")) "userEmail" else "userId"
                    val snap = db.collection("movie_requests")
                        .whereEqualTo(fieldName, identifier)
                        .get().await()

                    // Each request produces at most one REQUEST_UPDATE item, and only when it has
                    // a non-blank admin reply or the status "fulfilled". A pending request with no
                    // reply produces nothing.
                    snap.documents.forEach { doc ->
                        val status = doc.getString("status") ?: "pending"
                        val adminNote = doc.getString("adminNote")
                        val movieTitle = doc.getString("movieTitle") ?: "Requested Movie"
                        val movieLink = doc.getString("movieUrl") ?: doc.getString("movieLink")

                        // Extract the latest admin reply if present
                        val userReplies = doc.get("userReplies") as? List<Map<String, Any?>>
                        // findLast picks the last entry in list order whose sender equals "admin",
                        // so a later admin reply wins over an earlier one.
                        val lastAdminReply = userReplies?.findLast { it["sender"] == "admin" }

                        // as? binds tighter than ?:, so adminNote is used whenever there is no
                        // admin reply or its text is not a String. Example: replies [admin "A",
                        // user "B", admin "C"] give "C".
                        val replyMessage = lastAdminReply?.get("text") as? String ?: adminNote
                        val hasSubstantialReply = !replyMessage.isNullOrBlank()

                        // A fulfilled request with no reply text still produces an item, using the
                        // fixed "link is ready" message below.
                        if (hasSubstantialReply || status == "fulfilled") {
                            // Unique notification id for this request's admin update
                            val notifId = "req_reply_${doc.id}"
                            // This check stops a request matched by both the uid and the email
                            // from being listed twice.
                            if (!seen.contains(notifId)) {
                                seen.add(notifId)
                                // The time prefers updatedAt, then respondedAt, then createdAt. If
                                // all three are absent, timeOf yields the current time.
                                val ts = timeOf(doc.get("updatedAt") ?: doc.get("respondedAt") ?: doc.get("createdAt"))
                                // Read state comes from readByUser on the request document, the
                                // same field readFlagOf writes for these ids.
                                allResults += NotificationItem(
                                    id = notifId,
                                    type = NotificationType.REQUEST_UPDATE,
                                    title = "🎬 Admin Reply: $movieTitle",
                                    message = replyMessage ?: "Your requested movie link is ready! Tap to watch now.",
                                    timeAgo = formatTimeAgo(ts),
                                    isRead = doc.getBoolean("readByUser") ?: false,
                                    group = computeGroup(ts),
                                    time = ts,
                                    link = movieLink,
                                    movieTitle = movieTitle
                                )
                            }
                        }
                    }
                } catch (_: Exception) {}
            }
        } catch (_: Exception) {}

        // 5. Welcome offer: one free movie for eligible users
        val isEligible = FreeTrialRepository.isEligibleForFreeTrial(user.uid)
        // Only an exact true counts; false or null leave the offer out.
        if (isEligible == true) {
            // The offer is built here and never stored. Its offer_ id makes both mark-read
            // functions skip the Firestore write, so marking it read lasts only until the list
            // reloads. Its time is one second ahead of now, so after the sort it stays first
            // unless another item has a later time.
            allResults.add(0, NotificationItem(
                id      = "offer_free_movie_welcome",
                type    = NotificationType.TRIAL,
                title   = "🎁 1 FREE Movie Waiting For You!",
                message = "Special Welcome Offer: Your first Kenyan DJ movie is completely FREE (KES 0)! Tap to browse DJ movies and claim yours now.",
                timeAgo = "Special Offer",
                isRead  = false,
                group   = "Today",
                time    = System.currentTimeMillis() + 1000,
                link    = "flicka://movies"
            ))
        }

        // Sorts newest first across all sources.
        allResults.sortByDescending { it.time }
        // The list is published in one assignment after every source has finished, so the screen
        // never shows a partial merge.
        notifications.value = allResults
        isLoading.value     = false
    }

    // Counted over the full list, not the filtered one, so the title count and the Unread tab stay
    // the same whichever filter is active.
    val unreadCount  = notifications.value.count { !it.isRead }
    val displayItems = if (selectedFilter.value == "Unread")
        notifications.value.filter { !it.isRead }
    else notifications.value

    // groupBy keeps the original order within each key, so each section stays newest first.
    val grouped = displayItems.groupBy { it.group }
    // Sections are emitted in this fixed order. A group label not listed here is not rendered.
    val groupOrder = listOf("Today", "Earlier")

    // The actions slot receives the scope, user, db and list state, the same inputs markAllRead
    // takes.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { NotificationsTitle(unreadCount = unreadCount) },
                navigationIcon = { NotificationsBackButton(onBack = onBack) },
                actions = {
                    NotificationsActions(
                        unreadCount = unreadCount,
                        scope = scope,
                        user = user,
                        db = db,
                        notifications = notifications
                    )
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = FlickaDark)
            )
        },
        containerColor = FlickaDark
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            // ── Filter tabs ──
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // The All count uses the unfiltered size. Tapping a chip only changes
                // selectedFilter, and the derived lists recompute on the next recomposition.
                FilterTabChip(
                    label = "All (${notifications.value.size})",
                    isSelected = selectedFilter.value == "All",
                    onClick = { selectedFilter.value = "All" }
                )
                FilterTabChip(
                    label = "Unread ($unreadCount)",
                    isSelected = selectedFilter.value == "Unread",
                    onClick = { selectedFilter.value = "Unread" }
                )
            }

            HorizontalDivider(thickness = 0.5.dp, color = DividerDark)

            // Branch order matters. The spinner wins while loading, then the sign-in prompt when
            // there is no user, then the empty state, then the list.
            when {
                isLoading.value -> {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = FlickaRed)
                    }
                }
                // Reached after the effect has cleared the list and turned loading off for a
                // signed-out session.
                user == null -> {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Column(
                            modifier = Modifier.padding(32.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Box(
                                modifier = Modifier
                                    .size(72.dp)
                                    .clip(CircleShape)
                                    .background(FlickaRed.copy(alpha = 0.15f)),
                                contentAlignment = Alignment.Center
                            ) {
                                Icon(Icons.Default.Notifications, null,
                                    modifier = Modifier.size(36.dp), tint = FlickaRed)
                            }
                            Spacer(Modifier.height(18.dp))
                            Text("Sign In for Notifications", color = TextPrimary,
                                fontWeight = FontWeight.Bold,
                                style = MaterialTheme.typography.titleMedium)
                            Spacer(Modifier.height(6.dp))
                            Text(
                                "Sign in to see your purchase receipts, movie request status, and personal announcements.",
                                color = TextSecondary, textAlign = TextAlign.Center,
                                style = MaterialTheme.typography.bodySmall
                            )
                            Spacer(Modifier.height(20.dp))
                            // Sign-in happens on the Auth route. This screen reloads only when it
                            // recomposes with a different uid.
                            Button(
                                onClick = { onNavigate(Screen.Auth.route) },
                                shape   = RoundedCornerShape(8.dp),
                                colors  = ButtonDefaults.buttonColors(containerColor = FlickaRed)
                            ) { SignInButtonLabel() }
                        }
                    }
                }
                displayItems.isEmpty() -> {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Column(
                            modifier = Modifier.padding(32.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Icon(Icons.Default.NotificationsNone, null,
                                modifier = Modifier.size(64.dp), tint = TextTertiary)
                            Spacer(Modifier.height(16.dp))
                            // The message depends on the filter, so an empty Unread tab reads
                            // differently from an empty inbox.
                            Text(
                                if (selectedFilter.value == "Unread") "No unread notifications" else "No notifications yet",
                                color = TextSecondary, fontWeight = FontWeight.SemiBold,
                                style = MaterialTheme.typography.titleMedium
                            )
                            Spacer(Modifier.height(6.dp))
                            Text("You're all caught up! New offers and updates will appear here.",
                                color = TextTertiary, textAlign = TextAlign.Center,
                                style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
                else -> {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(bottom = 24.dp)
                    ) {
                        // grouped[group] is null when a section has no items, and return@forEach
                        // then skips both its header and its rows.
                        groupOrder.forEach { group ->
                            val groupItems = grouped[group] ?: return@forEach
                            // Header keys carry a "header_" prefix so they cannot clash with the
                            // item ids used as keys below.
                            item(key = "header_$group") {
                                GroupHeader(group = group)
                            }
                            // Item ids are the keys, so they must be unique across the whole list;
                            // the seen set in the load effect ensures this for loaded documents.
                            items(groupItems, key = { it.id }) { item ->
                                NotificationListItem(
                                    item = item,
                                    scope = scope,
                                    user = user,
                                    db = db,
                                    onNavigate = onNavigate,
                                    context = context,
                                    notifications = notifications
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * A selected chip gets the NetflixRed fill, bold white text and no border. An unselected chip gets
 * FlickaCardDark with a 1 dp FlickaCardBorder outline and secondary text.
 */
@Composable
private fun FilterTabChip(
    label: String,
    isSelected: Boolean,
    onClick: () -> Unit
) {
    Surface(
        onClick = onClick,
        shape = RoundedCornerShape(20.dp),
        color = if (isSelected) NetflixRed else FlickaCardDark,
        border = if (isSelected) null else BorderStroke(1.dp, FlickaCardBorder)
    ) {
        Text(
            text = label,
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp),
            color = if (isSelected) Color.White else TextSecondary,
            fontSize = 12.sp,
            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium
        )
    }
}

// ─────────────────────────────────────────────────────────────────────────────
//  NOTIFICATION CARD
// ─────────────────────────────────────────────────────────────────────────────
@Composable
fun NotificationCard(item: NotificationItem, onClick: () -> Unit) {
    // Read state drives three visuals: this tinted background, the accent bar and the trial badge.
    // All three disappear once isRead is true.
    val bgColor = if (item.isRead) Color.Transparent else FlickaCard.copy(alpha = 0.6f)
    val isTrial = item.type == NotificationType.TRIAL
    val isRequestUpdate = item.type == NotificationType.REQUEST_UPDATE
    // Accent bar colour: TRIAL and REQUEST_UPDATE reuse their icon tints, and every other type
    // uses FlickaGold.
    val accentColor = when {
        isTrial -> Color(0xFFFFB300)
        isRequestUpdate -> Color(0xFF00E676) // Green for request replies
        else -> FlickaGold
    }

    // clickable comes before background and padding, so the touch area covers the whole padded
    // row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .background(bgColor)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.Top
    ) {
        // The 3 dp bar and its 10 dp spacer appear only for unread items, so read rows start 13 dp
        // further left.
        if (!item.isRead) {
            Box(
                modifier = Modifier
                    .width(3.dp)
                    .height(56.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(accentColor)
                    .align(Alignment.CenterVertically)
            )
            Spacer(Modifier.width(10.dp))
        }

        Box(
            modifier = Modifier
                .size(42.dp)
                .clip(CircleShape)
                .background(notificationIconBg(item.type)),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = notificationIcon(item.type),
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = notificationIconColor(item.type)
            )
        }

        Spacer(Modifier.width(12.dp))

        // weight(1f) gives the text column all the width left after the icon. The title's own
        // weight leaves room for the time label.
        Column(modifier = Modifier.weight(1f)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Text(
                    text = item.title,
                    color = if (isTrial) Color(0xFFFFB300) else TextPrimary,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleSmall,
                    modifier = Modifier.weight(1f)
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    text = item.timeAgo,
                    color = TextTertiary,
                    fontSize = 11.sp,
                    style = MaterialTheme.typography.labelSmall
                )
            }

            Spacer(Modifier.height(4.dp))

            Text(
                text = item.message,
                color = TextSecondary,
                style = MaterialTheme.typography.bodySmall,
                lineHeight = 18.sp
            )

            // The badge shows only for unread trial items.
            if (isTrial && !item.isRead) {
                Spacer(Modifier.height(8.dp))
                Surface(
                    shape = RoundedCornerShape(6.dp),
                    color = Color(0xFFFFB300).copy(alpha = 0.15f),
                    border = BorderStroke(1.dp, Color(0xFFFFB300).copy(alpha = 0.4f))
                ) {
                    TrialBadgeContent()
                }
            }
        }
    }
}

/**
 * Takes the unread snapshot before launching and returns without launching when nothing is unread.
 * For a signed-in user, it writes the read flag of every unread item except local offer_ and
 * welcome_ items in one batch, so the writes land together or not at all. Any failure is swallowed
 * and the local list is still marked read, so the screen and the stored flags can differ until the
 * next load. With no user, only the local list changes.
 */
fun markAllRead(scope: CoroutineScope, notifications: MutableState<List<NotificationItem>>, user: FirebaseUser?, db: FirebaseFirestore) {
    val unreadItems = notifications.value.filter { !it.isRead }
    if (unreadItems.isEmpty()) return
    scope.launch {
        if (user != null) {
            try {
                val batch = db.batch()
                unreadItems.forEach { item ->
                    if (!item.id.startsWith("offer_") && !item.id.startsWith("welcome_")) {
                        // Destructures the pair from readFlagOf, so request replies and plain
                        // notifications share this loop.
                        val (document, field) = readFlagOf(db, item.id)
                        batch.update(document, field, true)
                    }
                }
                batch.commit().await()
            } catch (_: Exception) {}
        }
        // Maps the current value rather than the snapshot, so items added after the snapshot are
        // also marked read locally.
        notifications.value = notifications.value.map { it.copy(isRead = true) }
    }
}

/**
 * Returns at once for an item already read. Otherwise it writes one flag and awaits it; the write
 * is skipped for no user or for offer_ and welcome_ ids, and failures are swallowed. It then flips
 * only the item with the matching id in the current list.
 */
fun markItemRead(scope: CoroutineScope, user: FirebaseUser?, db: FirebaseFirestore, notifications: MutableState<List<NotificationItem>>, item: NotificationItem) {
    if (item.isRead) return
    scope.launch {
        if (user != null && !item.id.startsWith("offer_") && !item.id.startsWith("welcome_")) {
            try {
                val (document, field) = readFlagOf(db, item.id)
                document.update(field, true).await()
            } catch (_: Exception) {}
        }
        notifications.value = notifications.value.map { n ->
            if (n.id == item.id) n.copy(isRead = true) else n
        }
    }
}

/** An admin reply is read on its movie request (readByUser); any other item on its notification. */
private fun readFlagOf(db: FirebaseFirestore, id: String) =
    if (id.startsWith("req_reply_")) db.collection("movie_requests").document(id.removePrefix("req_reply_")) to "readByUser"
    else db.collection("notifications").document(id) to "read"
