/*
 * Adapts a per-item content-type function into an index-based lookup over a fixed list.
 */
package buzz.flicka.app.ui.myflicka

internal class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        return contentType(items[i])
    }
}
