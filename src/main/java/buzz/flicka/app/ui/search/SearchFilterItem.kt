/*
 * Renders one row of a filter option list inside a lazy list. It looks up the option text by index
 * and compares it with the sheet config's current selection. A selected option is drawn bold in
 * the primary text color with a small red dot, and every row is followed by a thin divider. A
 * click runs a FilterOptionSelect built from the config, the option and the shared
 * activeBottomSheet state.
 */
package buzz.flicka.app.ui.search

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import buzz.flicka.app.ui.theme.dividerDark
import buzz.flicka.app.ui.theme.netflixRed
import buzz.flicka.app.ui.theme.textPrimary
import buzz.flicka.app.ui.theme.textSecondary

/**
 * Because of the invoke operator, an instance can be called like a function with a LazyItemScope
 * and an index; each click handler it builds receives the same activeBottomSheet state.
 */
class SearchFilterItem(
    private val items: List<String>,
    private val sheetConfig: FilterSheetConfig,
    private val activeBottomSheet: MutableState<FilterType>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        with(scope) {
            // The index must lie within items, because an index outside the list makes this lookup
            // throw.
            val option = items[index]
            // Selection is plain string equality, so if items holds duplicates, every matching
            // entry shows as selected.
            val isSelected = option == sheetConfig.currentSelected
            // The click handler is kept across recompositions until the config or the option changes
            val onClick = remember(sheetConfig, option) {
                FilterOptionSelect(
                    config = sheetConfig,
                    option = option,
                    activeBottomSheet = activeBottomSheet,
                )
            }
            // SpaceBetween keeps the label at the start and pushes the selection dot to the far
            // end of the full-width row.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(
                        onClick = onClick
                    )
                    .padding(vertical = 15.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    option,
                    color = if (isSelected) textPrimary else textSecondary,
                    fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                    style = MaterialTheme.typography.bodyLarge
                )
                if (isSelected) {
                    Box(
                        modifier = Modifier
                            .size(8.dp)
                            .clip(CircleShape)
                            .background(netflixRed)
                    )
                }
            }
            // The divider sits outside the Row, so it is not clickable and also follows the last
            // item.
            HorizontalDivider(color = dividerDark, thickness = 0.4.dp)
        }
    }
}
