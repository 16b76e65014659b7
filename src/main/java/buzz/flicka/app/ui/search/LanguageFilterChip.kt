package buzz.flicka.app.ui.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Row item for the language chip. A tap sets activeBottomSheet to LANGUAGE.
 */
internal class LanguageFilterChip(
    private val selectedLanguage: MutableState<String>,
    private val activeBottomSheet: MutableState<FilterType>,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        itemScope: LazyItemScope,
        composer: Composer,
        changed: Int,
    ) {
        val capturedSelectedLanguage = selectedLanguage
        val capturedActiveBottomSheet = activeBottomSheet
        // Skip when the inputs are unchanged and the composer allows skipping
        if ((changed and 17) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    1172608708,
                    changed,
                    -1,
                    "buzz.flicka.app.ui.search.SearchScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SearchScreen.kt:385)",
                )
            }
            // "All Languages" means no language filter, so the chip shows "Language" and is
            // unselected. isSelected below must test the same literal.
            val text =
                if (capturedSelectedLanguage.value == "All Languages") {
                    "Language"
                } else {
                    capturedSelectedLanguage.value
                }
            val isSelected = capturedSelectedLanguage.value != "All Languages"
            composer.startReplaceGroup(-324576432)
            val capturedActiveBottomSheet2 = capturedActiveBottomSheet
            // The handler is created once, while the slot is still empty, and is reused
            // afterwards. It writes through the captured MutableState, so it keeps working after
            // the selection changes.
            var rememberedValue = composer.rememberedValue()
            if (rememberedValue == Composer.Empty) {
                val new: Function0<Unit> = {
                    capturedActiveBottomSheet2.value = FilterType.LANGUAGE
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
            // Closes the trace section opened above. It uses the same guard so start and end stay
            // paired.
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
