package buzz.flicka.app.ui.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Row item for the actor chip. A tap sets activeBottomSheet to ACTOR.
 */
internal class ActorFilterChip(
    private val selectedActor: MutableState<String>,
    private val activeBottomSheet: MutableState<FilterType>,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        itemScope: LazyItemScope,
        composer: Composer,
        changed: Int,
    ) {
        val capturedSelectedActor = selectedActor
        val capturedActiveBottomSheet = activeBottomSheet
        // Skip when the inputs are unchanged and the composer allows skipping
        if ((changed and 17) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    789935238,
                    changed,
                    -1,
                    "buzz.flicka.app.ui.search.SearchScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SearchScreen.kt:369)",
                )
            }
            // "All Actors" means no actor filter, so the chip shows "Actor" and is unselected.
            // isSelected must compare against the same literal.
            val text =
                if (capturedSelectedActor.value == "All Actors") {
                    "Actor"
                } else {
                    capturedSelectedActor.value
                }
            val isSelected = capturedSelectedActor.value != "All Actors"
            composer.startReplaceGroup(-324600915)
            val capturedActiveBottomSheet2 = capturedActiveBottomSheet
            // The handler is created once per slot and returned unchanged on later passes. It
            // holds the MutableState object, not its value, so it stays correct after the
            // selection changes.
            var rememberedValue = composer.rememberedValue()
            if (rememberedValue == Composer.Empty) {
                val new: Function0<Unit> = {
                    capturedActiveBottomSheet2.value = FilterType.ACTOR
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
