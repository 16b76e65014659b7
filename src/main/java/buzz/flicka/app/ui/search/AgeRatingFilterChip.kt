/*
 * Draws the age rating filter chip: the label and highlight follow selectedAgeRating, and a click
 * writes FilterType.AGE_RATING into the shared activeBottomSheet state.
 */
package buzz.flicka.app.ui.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class AgeRatingFilterChip(
    private val selectedAgeRating: MutableState<String>,
    private val activeBottomSheet: MutableState<FilterType>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        val text = if (selectedAgeRating.value == "All Ratings") "Age Rating" else selectedAgeRating.value
        val isSelected = selectedAgeRating.value != "All Ratings"
        // remember keeps one click lambda across recompositions; the lambda reads
        // activeBottomSheet from the class field each time it runs.
        val onClick = remember { { activeBottomSheet.value = FilterType.AGE_RATING } }
        FilterChipPill(text, isSelected, onClick)
    }
}
