package buzz.flicka.app.ui.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Row item for the director chip. A tap sets activeBottomSheet to DIRECTOR.
 */
internal class DirectorFilterChip(
    private val selectedDirector: MutableState<String>,
    private val activeBottomSheet: MutableState<FilterType>,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        itemScope: LazyItemScope,
        composer: Composer,
        changed: Int,
    ) {
        val capturedSelectedDirector = selectedDirector
        val capturedActiveBottomSheet = activeBottomSheet
        // Skip when the inputs are unchanged and the composer allows skipping
        if ((changed and 17) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1166211675,
                    changed,
                    -1,
                    "buzz.flicka.app.ui.search.SearchScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SearchScreen.kt:377)",
                )
            }
            // "All Directors" means no director filter, so the chip shows "Director" and is
            // unselected. Both checks must use this same literal.
            val text =
                if (capturedSelectedDirector.value == "All Directors") {
                    "Director"
                } else {
                    capturedSelectedDirector.value
                }
            val isSelected = capturedSelectedDirector.value != "All Directors"
            composer.startReplaceGroup(-324588720)
            val capturedActiveBottomSheet2 = capturedActiveBottomSheet
            // The handler is built only while the remembered slot is empty, then reused. It
            // captures the MutableState itself, so it needs no rebuild when the director selection
            // changes.
            var rememberedValue = composer.rememberedValue()
            if (rememberedValue == Composer.Empty) {
                val new: Function0<Unit> = {
                    capturedActiveBottomSheet2.value = FilterType.DIRECTOR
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
            // Pairs with traceEventStart above. Both calls share the same guard so they stay
            // balanced.
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
