/*
 * Draws one Material tab per title, treating the tab whose position equals effectiveIndex as
 * selected and colouring its label gold, while the other labels use the secondary text colour. A
 * tap writes a position into the shared selectedTabState, which the enclosing tab row reads on its
 * next composition.
 */
package buzz.flicka.app.ui.details

import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.sp

import buzz.flicka.app.ui.theme.flickaGold
import buzz.flicka.app.ui.theme.textSecondary

internal class DetailsTabItems(
    private val tabs: List<String>,
    private val effectiveIndex: Int,
    private val hasEpOrPartList: Boolean,
    private val selectedTabState: MutableIntState,
) {
    @Composable
    operator fun invoke() {
        tabs.forEachIndexed { index, title ->
            val selected = effectiveIndex == index
            // Keyed on the list flag and the position, so each tab keeps the same click lambda
            // across recompositions until either value changes.
            val onClick = remember(hasEpOrPartList, index) {
                {
                    // Without an episode/part list only the "MORE LIKE THIS" tab exists.
                    selectedTabState.intValue = if (hasEpOrPartList) index else 0
                }
            }
            Tab(
                selected = selected,
                onClick = onClick,
                text = {
                    Text(
                        text = title,
                        color = if (effectiveIndex == index) flickaGold else textSecondary,
                        fontSize = 14.sp,
                    )
                },
            )
        }
    }
}
