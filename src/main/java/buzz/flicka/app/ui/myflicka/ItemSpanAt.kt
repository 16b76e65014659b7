/*
 * Adapts a per-item grid span function into the index-based form, passing the span scope through
 * unchanged.
 */
package buzz.flicka.app.ui.myflicka

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class ItemSpanAt(
    private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val items: List<Any?>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(
        scope: LazyGridItemSpanScope,
        i: Int
    ): GridItemSpan {
        // The index must lie within items, or the list lookup throws.
        return span(scope, items[i])
    }
}
