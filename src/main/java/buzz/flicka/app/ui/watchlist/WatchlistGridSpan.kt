/*
 * Adapts a per-item span function to the index-based form a lazy grid takes, passing the span
 * scope through unchanged and looking up items[index].
 */
package buzz.flicka.app.ui.watchlist

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class WatchlistGridSpan(
    private val span: (LazyGridItemSpanScope, item: Any) -> GridItemSpan,
    private val items: List<Any>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        return span.invoke(scope, items[index])
    }

}
