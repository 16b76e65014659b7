/*
 * Bundles everything needed to send a suggestion chip's text as a chat message into a no-argument
 * function object. That object can be handed to a click handler, and when invoked it forwards its
 * captured state to sendMessage.
 */
package buzz.flicka.app.ui.common

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.google.firebase.auth.FirebaseUser
import java.text.SimpleDateFormat
import kotlinx.coroutines.CoroutineScope

private class HelpSupportSendAction(
    private val chip: String,
    private val userEmail: String,
    private val timeFormat: SimpleDateFormat,
    private val messages: SnapshotStateList<ChatMessage>,
    private val user: FirebaseUser,
    private val scope: CoroutineScope,
    private val inputText: MutableState<String>,
    private val chatListState: LazyListState,
    private val isTyping: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        // The chip string becomes the message text and timeFormat fills the dateTimeFormat
        // parameter. The other captured values pass through under matching names.
        sendMessage(
            userEmail = userEmail,
            dateTimeFormat = timeFormat,
            messages = messages,
            currentUser = user,
            scope = scope,
            inputText = inputText,
            chatListState = chatListState,
            isTyping = isTyping,
            text = chip,
        )
    }
}
