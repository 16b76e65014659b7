package buzz.flicka.app.ui.common

import androidx.compose.runtime.MutableIntState

internal class HelpSupportFaqToggle(
    private val isExpanded: Boolean,
    private val index: Int,
    private val expandedFaqIndex: MutableIntState
) : () -> Unit {
    /**
     * -1 marks no entry open. A single index means opening one entry closes any other.
     */
    override fun invoke() {
        // Collapse when already expanded, otherwise expand this entry
        expandedFaqIndex.intValue = if (isExpanded) -1 else index
    }
}
