package buzz.flicka.app.ui.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Row item for the age rating chip. A tap sets activeBottomSheet to AGE_RATING.
 */
internal class AgeRatingFilterChip(
    private val selectedAgeRating: MutableState<String>,
    private val activeBottomSheet: MutableState<FilterType>,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        itemScope: LazyItemScope,
        composer: Composer,
        changed: Int,
    ) {
        val capturedSelectedAgeRating = selectedAgeRating
        val capturedActiveBottomSheet = activeBottomSheet
        // Skip when the inputs are unchanged and the composer allows skipping
        if ((changed and 17) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -783538205,
                    changed,
                    -1,
                    "buzz.flicka.app.ui.search.SearchScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SearchScreen.kt:393)",
                )
            }
            // "All Ratings" means no rating filter, so the chip shows "Age Rating" and is
            // unselected. isSelected must compare against this same literal.
            val text =
                if (capturedSelectedAgeRating.value == "All Ratings") {
                    "Age Rating"
                } else {
                    capturedSelectedAgeRating.value
                }
            val isSelected = capturedSelectedAgeRating.value != "All Ratings"
            composer.startReplaceGroup(-324564046)
            val capturedActiveBottomSheet2 = capturedActiveBottomSheet
            // The handler is built only while the remembered slot is empty and is then reused. It
            // holds the MutableState object, so it needs no rebuild when the rating changes.
            var rememberedValue = composer.rememberedValue()
            if (rememberedValue == Composer.Empty) {
                val new: Function0<Unit> = {
                    capturedActiveBottomSheet2.value = FilterType.AGE_RATING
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
            // Pairs with traceEventStart above. Both calls sit under the same guard so they stay
            // balanced.
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
