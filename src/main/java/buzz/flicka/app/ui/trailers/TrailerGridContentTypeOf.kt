/*
 * Turns an item-based content-type function into an index-based one by looking up items[index].
 */
package buzz.flicka.app.ui.trailers

import buzz.flicka.app.data.model.TrailerItem

class TrailerGridContentTypeOf(
    private val contentType: (Any?) -> Any?,
    private val items: List<TrailerItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
