/*
 * Draws one purchase-history entry in a lazy list. The instance holds the whole transaction list,
 * and invoking it with an index draws that transaction's row, then an inset hairline divider.
 */
package buzz.flicka.app.ui.history

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import buzz.flicka.app.ui.theme.dividerDark

class PurchaseHistoryItemContent(
    private val items: List<TransactionItem>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within the list's bounds, otherwise this throws.
        val item = items[index]

        // One row per transaction
        NetflixStyleTransactionRow(item = item)

        // Thin separator after each row
        HorizontalDivider(
            modifier  = Modifier.padding(horizontal = 16.dp),
            thickness = 0.5.dp,
            color     = dividerDark,
        )
    }
}
