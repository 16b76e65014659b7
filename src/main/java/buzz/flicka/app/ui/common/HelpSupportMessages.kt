package buzz.flicka.app.ui.common

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import buzz.flicka.app.ui.theme.textPrimary
import buzz.flicka.app.ui.theme.textSecondary

/** One message of the help chat; dateTime is its time as shown, read as time or timeStr. */
data class ChatMessage(
    val sender: String,
    val text: String,
    val timestamp: Long,
    val dateTime: String,
    val isFromUser: Boolean,
) {
    val time: String get() = dateTime
    val timeStr: String get() = dateTime
}

data class FaqItem(val question: String, val answer: String)

/** A FAQ card's body: the question, and the answer under it while expanded. */
@Composable
internal fun HelpSupportFaqContent(expanded: Boolean, item: FaqItem) {
    Column(modifier = Modifier.padding(14.dp)) {
        Text(item.question, color = textPrimary, fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
        if (expanded) {
            Spacer(modifier = Modifier.height(6.dp))
            Text(item.answer, color = textSecondary, fontSize = 12.sp)
        }
    }
}
