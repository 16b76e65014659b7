/*
 * Draws one row of a lazy notifications list: invoke reads the item at the given index, builds its
 * click handler with notificationClickAction and shows a NotificationCard with a divider below it.
 * The constructor takes the Firebase user, Firestore handle, coroutine scope, navigation callback,
 * context and notifications state once, so one object serves every index.
 */
package buzz.flicka.app.ui.notifications

import android.content.Context

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import buzz.flicka.app.ui.theme.dividerDark

import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FirebaseFirestore

import kotlinx.coroutines.CoroutineScope

class NotificationsItemContent(
    private val items: List<NotificationItem>,
    private val coroutineScope: CoroutineScope,
    private val currentUser: FirebaseUser?,
    private val db: FirebaseFirestore,
    private val onNavigate: (String) -> Unit,
    private val context: Context,
    private val notifications: MutableState<List<NotificationItem>>,
) {

    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // index must lie within items; an out-of-range index throws IndexOutOfBoundsException.
        val notif = items[index]
        // The click handler is kept across recompositions until one of its inputs changes
        val notifClick = remember(coroutineScope, currentUser, db, notif, onNavigate, context) {
            notificationClickAction(notif, onNavigate, context, coroutineScope, currentUser, db, notifications)
        }
        NotificationCard(notif, notifClick)
        // Horizontal padding insets the divider 16dp from each edge of the row.
        HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp), thickness = 0.5.dp, color = dividerDark)
    }
}
