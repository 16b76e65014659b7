/*
 * Draws the subtitles filter chip from selectedSubtitles and sets activeBottomSheet to
 * FilterType.SUBTITLES on click.
 */
package buzz.flicka.app.ui.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class SubtitlesFilterChip(
    private val selectedSubtitles: MutableState<String>,
    private val activeBottomSheet: MutableState<FilterType>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // Unlike the other chips, the unset sentinel here is "No Filter", which shows "Subtitles"
        // unhighlighted; any other value is shown as is and highlighted.
        val text = if (selectedSubtitles.value == "No Filter") "Subtitles" else selectedSubtitles.value
        val isSelected = selectedSubtitles.value != "No Filter"
        val onClick = remember { { activeBottomSheet.value = FilterType.SUBTITLES } }
        FilterChipPill(text, isSelected, onClick)
    }
}
