/*
 * Renders the label for tab 0 of the help screen. It is bold in the primary text color while the
 * shared selected-tab state reads 0, and normal weight in the secondary color for any other value.
 */
package buzz.flicka.app.ui.common

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.text.font.FontWeight
import buzz.flicka.app.ui.theme.textPrimary
import buzz.flicka.app.ui.theme.textSecondary

internal class HelpSupportChatTabLabel(
    private val selectedTab: MutableIntState,
) {
    @Composable
    operator fun invoke() {
        val fontWeight = if (selectedTab.intValue == 0) FontWeight.Bold else FontWeight.Normal
        Text(
            "Chat with Admin",
            color = if (selectedTab.intValue == 0) textPrimary else textSecondary,
            fontWeight = fontWeight,
        )
    }
}
