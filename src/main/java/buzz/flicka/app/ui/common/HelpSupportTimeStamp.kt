/*
 * Shows a message's time string in small tertiary-colored label type at 10 sp, padded 10 dp
 * sideways and 3 dp vertically. The text is used exactly as stored in timeStr, with no formatting
 * done here.
 */
package buzz.flicka.app.ui.common

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import buzz.flicka.app.ui.theme.textTertiary

private class HelpSupportTimeStamp(
    private val message: ChatMessage,
) {
    @Composable
    operator fun invoke() {
        Text(
            text = message.timeStr,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 3.dp),
            color = textTertiary,
            fontSize = 10.sp,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
