/*
 * Draws the year filter chip: selectedYear supplies its label and highlight, and a click records
 * FilterType.YEAR in activeBottomSheet.
 */
package buzz.flicka.app.ui.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class YearFilterChip(
    private val selectedYear: MutableState<String>,
    private val activeBottomSheet: MutableState<FilterType>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // The year is held as a string: "All Years" shows "Year" unselected, while a value like
        // "1994" is shown directly and highlighted.
        val text = if (selectedYear.value == "All Years") "Year" else selectedYear.value
        val isSelected = selectedYear.value != "All Years"
        val onClick = remember { { activeBottomSheet.value = FilterType.YEAR } }
        FilterChipPill(text, isSelected, onClick)
    }
}
