/*
 * Renders the label for tab 1 of the help screen, mirroring the chat tab label. It is bold in the
 * primary color while the shared selected-tab state reads 1, and normal secondary text otherwise.
 */
package buzz.flicka.app.ui.common

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.text.font.FontWeight
import buzz.flicka.app.ui.theme.textPrimary
import buzz.flicka.app.ui.theme.textSecondary

internal class HelpSupportFaqsTabLabel(
    private val selectedTab: MutableIntState,
) {
    @Composable
    operator fun invoke() {
        val fontWeight = if (selectedTab.intValue == 1) FontWeight.Bold else FontWeight.Normal
        Text(
            "FAQs & Contacts",
            color = if (selectedTab.intValue == 1) textPrimary else textSecondary,
            fontWeight = fontWeight,
        )
    }
}
