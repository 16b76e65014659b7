/*
 * Draws a chat message's text in body-medium type with a 19 sp line height, padded 14 dp sideways
 * and 10 dp vertically. The color is fixed to white, so it does not follow the theme's text
 * colors.
 */
package buzz.flicka.app.ui.common

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private class HelpSupportMessageText(
    private val message: ChatMessage,
) {
    @Composable
    operator fun invoke() {
        Text(
            message.text,
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
            color = Color.White,
            style = MaterialTheme.typography.bodyMedium,
            lineHeight = 19.sp,
        )
    }
}
