/*
 * Turns an item-based span function into the grid's index-based span callback by looking up
 * items[index] and passing the span scope through unchanged.
 */
package buzz.flicka.app.ui.trailers

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import buzz.flicka.app.data.model.TrailerItem

class TrailerGridSpanOf(
    private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val items: List<TrailerItem>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(spanScope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(spanScope, items[index])
}
