/*
 * Draws one bordered chip per suggestion string in a lazy list. A tap hands that suggestion to
 * handleSend, along with the user, email, time format, coroutine scope, chat list state and the
 * chat state holders. The message list, input text and typing flag are owned by the caller and
 * only passed through here.
 */
package buzz.flicka.app.ui.common

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import buzz.flicka.app.ui.theme.flickaCardBorder
import buzz.flicka.app.ui.theme.flickaSurface
import com.google.firebase.auth.FirebaseUser
import java.text.SimpleDateFormat
import kotlinx.coroutines.CoroutineScope

/** Item content of the suggestion list: a chip that sends the tapped suggestion to the support chat. */
internal class HelpSupportSuggestionItem(
  private val items: List<String>,
  private val userEmail: String,
  private val timeFormat: SimpleDateFormat,
  private val user: FirebaseUser,
  private val scope: CoroutineScope,
  private val chatListState: LazyListState,
  private val messages: SnapshotStateList<ChatMessage>,
  private val inputText: MutableState<String>,
  private val isTyping: MutableState<Boolean>,
) {
  @Composable
  operator fun invoke(
    itemScope: LazyItemScope,
    index: Int,
  ) {
    // The index comes from the lazy list and must lie within items, or get throws.
    val suggestion = items.get(index)
    // The send callback is only rebuilt when one of these inputs changes.
    val onSend =
      remember(userEmail, timeFormat, user, scope, chatListState, suggestion) {
        SendSuggestionCallback(messages, suggestion, userEmail, timeFormat, user, scope, inputText, isTyping, chatListState)
      }
    Surface(
      modifier = Modifier.bounceClick(onClick = onSend),
      shape = RoundedCornerShape(16.dp),
      color = flickaSurface,
      border = BorderStroke(1.dp, flickaCardBorder),
    ) {
      SuggestionDisplayText(suggestion)
    }
  }

  /**
   * Wraps the send in a named Function0 so the click handler is one object holding every argument
   * handleSend takes.
   */
  private class SendSuggestionCallback(
    private val messages: SnapshotStateList<ChatMessage>,
    private val suggestion: String,
    private val userEmail: String,
    private val timeFormat: SimpleDateFormat,
    private val user: FirebaseUser,
    private val scope: CoroutineScope,
    private val inputText: MutableState<String>,
    private val isTyping: MutableState<Boolean>,
    private val chatListState: LazyListState,
  ) : Function0<Unit> {
    override operator fun invoke() {
      // The messages, inputText and isTyping holders are read for their current contents when
      // handleSend runs. The suggestion and the other plain values are the ones captured when the
      // callback was last remembered.
      handleSend(messages, suggestion, userEmail, timeFormat, user, scope, inputText, isTyping, chatListState)
    }
  }
}
