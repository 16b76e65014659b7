package buzz.flicka.app.ui.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Row item for the genre chip. A tap sets activeBottomSheet to GENRE.
 */
internal class GenreFilterChip(
    private val selectedGenre: MutableState<String>,
    private val activeBottomSheet: MutableState<FilterType>,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        itemScope: LazyItemScope,
        composer: Composer,
        changed: Int,
    ) {
        val capturedSelectedGenre = selectedGenre
        val capturedActiveBottomSheet = activeBottomSheet
        // Skip when the inputs are unchanged and the composer allows skipping
        if ((changed and 17) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1548885145,
                    changed,
                    -1,
                    "buzz.flicka.app.ui.search.SearchScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SearchScreen.kt:361)",
                )
            }
            // "All Genres" means no genre filter, so the chip shows "Genre" and is unselected.
            // isSelected must test the same literal.
            val text =
                if (capturedSelectedGenre.value == "All Genres") {
                    "Genre"
                } else {
                    capturedSelectedGenre.value
                }
            val isSelected = capturedSelectedGenre.value != "All Genres"
            composer.startReplaceGroup(-324612435)
            val capturedActiveBottomSheet2 = capturedActiveBottomSheet
            // The handler is built only while this slot is empty and is reused on later passes. It
            // writes through the captured MutableState, so it needs no rebuild when the selection
            // changes.
            var rememberedValue = composer.rememberedValue()
            if (rememberedValue == Composer.Empty) {
                val new: Function0<Unit> = {
                    capturedActiveBottomSheet2.value = FilterType.GENRE
                }
                composer.updateRememberedValue(new)
                rememberedValue = new
            }
            composer.endReplaceGroup()
            FilterChipPill(
                text,
                isSelected,
                rememberedValue as Function0<Unit>,
                composer,
                384,
            )
            // Pairs with traceEventStart above under the same guard.
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
