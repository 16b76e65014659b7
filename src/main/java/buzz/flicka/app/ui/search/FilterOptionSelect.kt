/*
 * Click handler that passes its option to config.onSelect and then closes the open filter sheet by
 * setting it to NONE.
 */
package buzz.flicka.app.ui.search

import androidx.compose.runtime.MutableState

internal class FilterOptionSelect(
    private val config: FilterSheetConfig,
    private val option: String,
    private val activeBottomSheet: MutableState<FilterType>,
) : Function0<Unit> {
    override fun invoke() {
        config.onSelect(option)
        activeBottomSheet.value = FilterType.NONE
    }
}
