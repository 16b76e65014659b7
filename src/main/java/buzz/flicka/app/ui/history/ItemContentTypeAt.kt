/*
 * Maps a list index to its item's content type through the supplied function.
 */
package buzz.flicka.app.ui.history

internal class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
