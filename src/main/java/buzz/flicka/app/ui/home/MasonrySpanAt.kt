/*
 * Adapts a per-item span lambda to the index-based form LazyGridScope.items takes, passing the
 * span scope through unchanged.
 */
package buzz.flicka.app.ui.home

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class MasonrySpanAt(private val span: (LazyGridItemSpanScope, item: Any?) -> GridItemSpan, private val items: List<Any?>) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        // An index outside 0 until items.size makes get throw IndexOutOfBoundsException.
        return span.invoke(scope, items.get(index))
    }
}
