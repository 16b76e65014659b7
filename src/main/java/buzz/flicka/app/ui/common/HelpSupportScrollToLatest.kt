/*
 * Scrolls the chat list once the keyboard is showing, after waiting 100 ms.
 */
package buzz.flicka.app.ui.common

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

private suspend fun scrollToLatestMessage(
    imeHeight: Dp,
    messages: SnapshotStateList<ChatMessage>,
    chatListState: LazyListState,
) {
    // Skips scrolling when the keyboard height is zero or there are no messages.
    if (imeHeight <= 0.dp || messages.isEmpty()) return
    delay(100)
    // Targets index messages.size, one past the last message's index.
    chatListState.animateScrollToItem(messages.size)
}
