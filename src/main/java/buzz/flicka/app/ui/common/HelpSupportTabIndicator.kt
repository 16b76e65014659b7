/*
 * Draws the tab row's underline in netflixRed, offset under the tab whose position the shared
 * selected-tab state indexes.
 */
package buzz.flicka.app.ui.common

import androidx.compose.material3.TabPosition
import androidx.compose.material3.TabRowDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import buzz.flicka.app.ui.theme.netflixRed

private class HelpSupportTabIndicator(
    private val selectedTab: MutableIntState,
) {
    @Composable
    operator fun invoke(tabPositions: List<TabPosition>) {
        // selectedTab.intValue must be a valid index into tabPositions, or the list lookup throws.
        TabRowDefaults.SecondaryIndicator(
            modifier = with(TabRowDefaults) { Modifier.tabIndicatorOffset(tabPositions[selectedTab.intValue]) },
            color = netflixRed,
        )
    }
}
