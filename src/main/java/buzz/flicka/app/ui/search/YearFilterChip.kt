package buzz.flicka.app.ui.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Row item for the year chip. A tap sets activeBottomSheet to YEAR.
 */
internal class YearFilterChip(
    private val selectedYear: MutableState<String>,
    private val activeBottomSheet: MutableState<FilterType>,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        itemScope: LazyItemScope,
        composer: Composer,
        changed: Int,
    ) {
        val capturedSelectedYear = selectedYear
        val capturedActiveBottomSheet = activeBottomSheet
        // Skip when the inputs are unchanged and the composer allows skipping
        if ((changed and 17) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -400864735,
                    changed,
                    -1,
                    "buzz.flicka.app.ui.search.SearchScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SearchScreen.kt:409)",
                )
            }
            // "All Years" means no year filter, so the chip shows "Year" and is unselected.
            // isSelected must compare against this same literal.
            val text =
                if (capturedSelectedYear.value == "All Years") {
                    "Year"
                } else {
                    capturedSelectedYear.value
                }
            val isSelected = capturedSelectedYear.value != "All Years"
            composer.startReplaceGroup(-324540372)
            val capturedActiveBottomSheet2 = capturedActiveBottomSheet
            // The handler is built only while the slot is empty and is reused afterwards. It
            // captures the MutableState itself, so it needs no rebuild when the chosen year
            // changes.
            var rememberedValue = composer.rememberedValue()
            if (rememberedValue == Composer.Empty) {
                val new: Function0<Unit> = {
                    capturedActiveBottomSheet2.value = FilterType.YEAR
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
