/*
 * Draws a 3dp secondary indicator in flickaRed under the tab whose index is held in selectedTab,
 * reading that state on each composition.
 */
package buzz.flicka.app.ui.myflicka

import androidx.compose.material3.TabPosition
import androidx.compose.material3.TabRowDefaults
import androidx.compose.material3.TabRowDefaults.tabIndicatorOffset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import buzz.flicka.app.ui.theme.flickaRed

internal class TabIndicator(
    private val selectedTab: MutableIntState
) {
    @Composable
    operator fun invoke(tabPositions: List<TabPosition>) {
        // Draws nothing when the index is past the last tab, for example 3 with three positions,
        // which avoids an out-of-range lookup.
        if (selectedTab.intValue < tabPositions.size) {
            TabRowDefaults.SecondaryIndicator(
                modifier = Modifier.tabIndicatorOffset(tabPositions[selectedTab.intValue]),
                height = 3.dp,
                color = flickaRed
            )
        }
    }
}
