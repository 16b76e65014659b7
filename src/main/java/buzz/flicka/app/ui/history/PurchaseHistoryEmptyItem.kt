/*
 * Lazy-list item that renders EmptyHistoryState and passes along the navigation callback it was
 * built with.
 */
package buzz.flicka.app.ui.history

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/* -- Empty State -- */
internal class PurchaseHistoryEmptyItem(
    private val onNavigate: (String) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        EmptyHistoryState(onNavigate)
    }
}
