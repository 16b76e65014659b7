/*
 * Draws the language filter chip, turning selectedLanguage into a label and a selected flag and
 * setting activeBottomSheet to FilterType.LANGUAGE on click.
 */
package buzz.flicka.app.ui.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class LanguageFilterChip(
    private val selectedLanguage: MutableState<String>,
    private val activeBottomSheet: MutableState<FilterType>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        val text = if (selectedLanguage.value == "All Languages") "Language" else selectedLanguage.value
        val isSelected = selectedLanguage.value != "All Languages"
        val onClick = remember { { activeBottomSheet.value = FilterType.LANGUAGE } }
        // The chip is recomposed with a new label and flag when selectedLanguage changes, because
        // its value is read during composition.
        FilterChipPill(text, isSelected, onClick)
    }
}
