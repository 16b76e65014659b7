/*
 * Draws the genre filter chip; both its label and selected flag derive from selectedGenre, and a
 * click sets activeBottomSheet to FilterType.GENRE.
 */
package buzz.flicka.app.ui.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class GenreFilterChip(
    private val selectedGenre: MutableState<String>,
    private val activeBottomSheet: MutableState<FilterType>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        val text = if (selectedGenre.value == "All Genres") "Genre" else selectedGenre.value
        // isSelected negates the same test used for the label, so the chip is highlighted exactly
        // when it shows the stored genre instead of "Genre".
        val isSelected = selectedGenre.value != "All Genres"
        val onClick = remember { { activeBottomSheet.value = FilterType.GENRE } }
        FilterChipPill(text, isSelected, onClick)
    }
}
