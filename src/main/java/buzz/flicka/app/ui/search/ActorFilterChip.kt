/*
 * Draws the actor filter chip from shared state: selectedActor decides its label and highlight,
 * and a click stores FilterType.ACTOR in activeBottomSheet.
 */
package buzz.flicka.app.ui.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class ActorFilterChip(
    private val selectedActor: MutableState<String>,
    private val activeBottomSheet: MutableState<FilterType>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // The value "All Actors" gives the label "Actor" with isSelected false; any other value is
        // shown as is and marked selected.
        val text = if (selectedActor.value == "All Actors") "Actor" else selectedActor.value
        val isSelected = selectedActor.value != "All Actors"
        val onClick = remember { { activeBottomSheet.value = FilterType.ACTOR } }
        FilterChipPill(text, isSelected, onClick)
    }
}
