/*
 * Renders one Tab per title, and a click writes that tab's index into selectedTab. A TabIndicator
 * given the same state reads this index. Selection goes by list position, so repeated titles stay
 * distinct.
 */
package buzz.flicka.app.ui.myflicka

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.text.font.FontWeight

import buzz.flicka.app.ui.theme.textPrimary
import buzz.flicka.app.ui.theme.textTertiary

internal class TabItems(
    private val tabs: List<String>,
    private val selectedTab: MutableIntState
) {
    @Composable
    operator fun invoke() {
        // withIndex pairs each title with its position. A click stores that position, and it also
        // decides between bold primary text and medium tertiary text.
        tabs.withIndex().forEach { (i, title) ->
            Tab(
                selected = selectedTab.intValue == i,
                onClick = { selectedTab.intValue = i },
                text = {
                    Text(
                        title,
                        style = MaterialTheme.typography.labelMedium,
                        fontWeight = if (selectedTab.intValue == i) FontWeight.Bold else FontWeight.Medium,
                        color = if (selectedTab.intValue == i) textPrimary else textTertiary
                    )
                }
            )
        }
    }
}
