/*
 * Draws the director filter chip, reading selectedDirector for its label and selected look and
 * setting activeBottomSheet to FilterType.DIRECTOR when tapped.
 */
package buzz.flicka.app.ui.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class DirectorFilterChip(
    private val selectedDirector: MutableState<String>,
    private val activeBottomSheet: MutableState<FilterType>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // Only the exact sentinel "All Directors" counts as unset and shows "Director"
        // unhighlighted; any other string becomes the label and is highlighted.
        val text = if (selectedDirector.value == "All Directors") "Director" else selectedDirector.value
        val isSelected = selectedDirector.value != "All Directors"
        val onClick = remember { { activeBottomSheet.value = FilterType.DIRECTOR } }
        FilterChipPill(text, isSelected, onClick)
    }
}
