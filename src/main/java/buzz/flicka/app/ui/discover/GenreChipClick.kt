package buzz.flicka.app.ui.discover

import androidx.compose.runtime.MutableState

// Tapping the selected chip resets the filter to "All"
internal class GenreChipClick(
    private val isSelected: Boolean,
    private val chip: String,
    private val selectedGenreState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // Re-tapping the selected "All" chip leaves "All" selected instead of toggling, while any
        // unselected chip, "All" included, becomes the new selection.
        selectedGenreState.value = if (isSelected && chip != "All") "All" else chip
    }
}
