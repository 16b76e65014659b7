/*
 * Supplies the notifications screen's top-bar title, back and mark-all-read pieces, the group
 * header, the list row and the row's click action. Unread counts decide what the top bar shows.
 * The mutable notifications list, Firestore handle, user and coroutine scope are passed unchanged
 * to the read-marking calls. A click marks its item read first and only then follows the item's
 * link or movie id.
 */
package buzz.flicka.app.ui.notifications

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import buzz.flicka.app.ui.navigation.Screen
import buzz.flicka.app.ui.theme.FlickaGold
import buzz.flicka.app.ui.theme.TextPrimary
import buzz.flicka.app.ui.theme.TextSecondary
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.CoroutineScope

/** The pieces NotificationsScreen calls: top bar parts, group header, list row and click. */

@Composable
internal fun NotificationsTitle(unreadCount: Int) {
    Column {
        Text("Notifications", color = TextPrimary, fontWeight = FontWeight.Bold)
        // The count line appears only for a positive count; at zero only the title shows.
        if (unreadCount > 0) Text("$unreadCount unread", color = TextSecondary, fontSize = 12.sp)
    }
}

/**
 * Reuses the fixed icon lambda so the button gets the same content instance on each call.
 */
@Composable
internal fun NotificationsBackButton(onBack: () -> Unit) =
    IconButton(onClick = onBack, content = NotificationsFixedContent.backIcon)

/** "Mark all read" shows only while something is unread. */
@Composable
internal fun NotificationsActions(
    unreadCount: Int,
    scope: CoroutineScope,
    user: FirebaseUser?,
    db: FirebaseFirestore,
    notifications: MutableState<List<NotificationItem>>,
) {
    // Uses the same positive-count test as the title, so the action and the count line appear and
    // disappear together.
    if (unreadCount > 0) {
        TextButton(onClick = { markAllRead(scope, notifications, user, db) }, content = NotificationsFixedContent.markAllReadLabel)
    }
}

@Composable
internal fun GroupHeader(group: String) = Text(
    group.uppercase(),
    color = FlickaGold,
    fontWeight = FontWeight.Bold,
    style = MaterialTheme.typography.labelSmall,
    modifier = Modifier.padding(start = 16.dp, top = 16.dp, bottom = 6.dp),
)

/**
 * Wraps the item in a one-element list and invokes the returned content at index 0 with this item
 * scope, so the shared item content draws just this notification.
 */
@Composable
internal fun LazyItemScope.NotificationListItem(
    item: NotificationItem,
    scope: CoroutineScope,
    user: FirebaseUser?,
    db: FirebaseFirestore,
    onNavigate: (String) -> Unit,
    context: Context,
    notifications: MutableState<List<NotificationItem>>,
) = NotificationsItemContent(listOf(item), scope, user, db, onNavigate, context, notifications)(this, 0)

@Composable
internal fun RowScope.SignInButtonLabel() = NotificationsFixedContent.signInLabel(this)

@Composable
internal fun TrialBadgeContent() = NotificationsFixedContent.trialBadgeText()

/**
 * Opening a notification marks it read, then follows its link: a URL (https, or flicka:// which
 * MainActivity handles) opens as a view intent, anything else is an app route. Without a link, a
 * movie id opens that title's details.
 */
internal fun notificationClickAction(
    item: NotificationItem,
    onNavigate: (String) -> Unit,
    context: Context,
    scope: CoroutineScope,
    user: FirebaseUser?,
    db: FirebaseFirestore,
    notifications: MutableState<List<NotificationItem>>,
): () -> Unit = {
    markItemRead(scope, user, db, notifications, item)
    val link = item.link?.takeIf { it.isNotBlank() }
    when {
        // A link containing a scheme separator is opened by the system. FLAG_ACTIVITY_NEW_TASK
        // lets startActivity work when context is not an Activity. If no app handles the URI, the
        // click does nothing more, but the item stays marked read.
        link != null && link.contains("://") -> try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: ActivityNotFoundException) {}
        // A link without a scheme goes to app navigation as a route. Blank links were already
        // turned to null above and never reach this branch.
        link != null -> onNavigate(link)
        // Reached only when there is no usable link. The details route is always built with
        // isSeries false.
        item.movieId != null -> onNavigate(Screen.Details.createRoute(item.movieId, isSeries = false))
    }
}
