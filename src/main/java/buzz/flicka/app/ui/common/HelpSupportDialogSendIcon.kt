/*
 * Draws a 20 dp send arrow whose tint follows the input text: white when inputText has any
 * non-whitespace character, and the tertiary text colour otherwise, so both "" and "  " give the
 * dimmed tint.
 */
package buzz.flicka.app.ui.common

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import buzz.flicka.app.ui.theme.textTertiary

internal class HelpSupportDialogSendIcon(
    private val inputText: MutableState<String>
) {
    @Composable
    operator fun invoke() {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.Send,
            contentDescription = "Send",
            modifier = Modifier.size(20.dp),
            tint = if (inputText.value.isNotBlank()) Color.White else textTertiary
        )
    }
}
