/*
 * Draws the support chat's text input as a Box that layers a placeholder under a borderless
 * BasicTextField, with both reading the shared inputText state. Each edit is written back to
 * inputText through onValueChange, so the placeholder disappears on the next recomposition after
 * the first character. When the keyboard's Send action fires, the current text goes to sendMessage
 * along with the email, time format, message list, user, scope, list state and typing flag held by
 * the class.
 */
package buzz.flicka.app.ui.common

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import buzz.flicka.app.ui.theme.netflixRed
import buzz.flicka.app.ui.theme.textPrimary
import buzz.flicka.app.ui.theme.textTertiary
import com.google.firebase.auth.FirebaseUser
import java.text.SimpleDateFormat
import kotlinx.coroutines.CoroutineScope

/**
 * Every parameter is state or a helper owned by the caller; invoke writes only inputText and
 * passes the rest unchanged to sendMessage.
 */
internal class HelpSupportDialogChatInput(
    private val userEmail: String,
    private val timeFormat: SimpleDateFormat,
    private val user: FirebaseUser,
    private val scope: CoroutineScope,
    private val chatListState: LazyListState,
    private val inputText: MutableState<String>,
    private val messages: SnapshotStateList<ChatMessage>,
    private val isTyping: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        // Box draws its children in order, so the placeholder sits beneath the field, and
        // CenterStart lines both up at the start edge, centred vertically.
        Box(
            modifier = Modifier
                .padding(horizontal = 16.dp, vertical = 12.dp)
                .fillMaxWidth(),
            contentAlignment = Alignment.CenterStart
        ) {
            // Placeholder shown while the input is empty
            if (inputText.value.isEmpty()) {
                Text(
                    text = "Type message to admin…",
                    color = textTertiary,
                    fontSize = 14.sp
                )
            }
            // Reading the state here makes the field show whatever onValueChange last stored, so
            // the typed text stays in sync with inputText.
            val text = inputText.value
            val textStyle =
                MaterialTheme.typography.bodyMedium.copy(color = textPrimary, fontSize = 14.sp)
            val cursorBrush = SolidColor(value = netflixRed)
            // ImeAction.Send gives the keyboard a send key, and pressing it runs the onSend
            // callback below.
            val keyboardOptions =
                KeyboardOptions(
                    capitalization = KeyboardCapitalization.Sentences,
                    autoCorrectEnabled = true,
                    keyboardType = KeyboardType.Text,
                    imeAction = ImeAction.Send
                )
            // onSend passes inputText.value as the last argument, so the text is read from the
            // state when the key is pressed, not taken from this composition.
            BasicTextField(
                value = text, onValueChange = { inputText.value = it }, modifier = Modifier.fillMaxWidth(),
                textStyle = textStyle,
                keyboardOptions = keyboardOptions,
                keyboardActions = KeyboardActions(
                    onSend = {
                        sendMessage(
                            userEmail,
                            timeFormat,
                            messages,
                            user,
                            scope,
                            inputText,
                            chatListState,
                            isTyping,
                            inputText.value
                        )
                    }),
                cursorBrush = cursorBrush
            )
        }
    }
}
