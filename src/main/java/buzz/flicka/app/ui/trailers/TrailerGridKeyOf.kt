/*
 * Turns an item-based key function into an index-based one through items[index]; an out-of-range
 * index throws.
 */
package buzz.flicka.app.ui.trailers

import buzz.flicka.app.data.model.TrailerItem

class TrailerGridKeyOf(
    private val key: (Any?) -> Any?,
    private val items: List<TrailerItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
