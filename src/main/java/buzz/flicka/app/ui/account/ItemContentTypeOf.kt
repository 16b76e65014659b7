/*
 * Maps a list index to the content type of the item at that index.
 */
package buzz.flicka.app.ui.account

class ItemContentTypeOf(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
