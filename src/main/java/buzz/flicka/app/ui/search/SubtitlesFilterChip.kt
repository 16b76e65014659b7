package buzz.flicka.app.ui.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Row item for the subtitles chip. A tap sets activeBottomSheet to SUBTITLES.
 */
internal class SubtitlesFilterChip(
    private val selectedSubtitles: MutableState<String>,
    private val activeBottomSheet: MutableState<FilterType>,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        itemScope: LazyItemScope,
        composer: Composer,
        changed: Int,
    ) {
        val capturedSelectedSubtitles = selectedSubtitles
        val capturedActiveBottomSheet = activeBottomSheet
        // Skip when the inputs are unchanged and the composer allows skipping
        if ((changed and 17) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    1555282178,
                    changed,
                    -1,
                    "buzz.flicka.app.ui.search.SearchScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SearchScreen.kt:401)",
                )
            }
            // Unlike the other chips, the no-filter value here is "No Filter". The chip then shows
            // "Subtitles" and is unselected, so isSelected must test the same literal.
            val text =
                if (capturedSelectedSubtitles.value == "No Filter") {
                    "Subtitles"
                } else {
                    capturedSelectedSubtitles.value
                }
            val isSelected = capturedSelectedSubtitles.value != "No Filter"
            composer.startReplaceGroup(-324551791)
            val capturedActiveBottomSheet2 = capturedActiveBottomSheet
            // The handler is created once per slot and reused on later passes. It writes through
            // the captured MutableState, so it stays correct after the selection changes.
            var rememberedValue = composer.rememberedValue()
            if (rememberedValue == Composer.Empty) {
                val new: Function0<Unit> = {
                    capturedActiveBottomSheet2.value = FilterType.SUBTITLES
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
            // Closes the trace section opened above under the same guard.
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
