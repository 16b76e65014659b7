/*
 * Emits the two help screen tabs, chat at index 0 and FAQs at index 1. Each tab reads and writes
 * the same shared selected-tab state, which its label also reads to choose weight and color.
 */
package buzz.flicka.app.ui.common

import androidx.compose.material3.Tab
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember

private class HelpSupportTabs(
    private val selectedTab: MutableIntState,
) {
    @Composable
    operator fun invoke() {
        val isChatTabSelected = selectedTab.intValue == 0
        // remember keeps one click lambda across recompositions instead of creating a new one each
        // time.
        val onChatTabClick = remember {
            { selectedTab.intValue = 0 }
        }
        Tab(
            selected = isChatTabSelected,
            onClick = onChatTabClick,
            text = { HelpSupportChatTabLabel(selectedTab)() },
        )
        val isFaqsTabSelected = selectedTab.intValue == 1
        val onFaqsTabClick = remember {
            { selectedTab.intValue = 1 }
        }
        Tab(
            selected = isFaqsTabSelected,
            onClick = onFaqsTabClick,
            text = { HelpSupportFaqsTabLabel(selectedTab)() },
        )
    }
}
