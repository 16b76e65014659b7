/*
 * Turns a per-item content-type lambda into a per-index one by passing it items[index].
 */
package buzz.flicka.app.ui.home

class MasonryContentTypeAt(private val contentType: (item: Any?) -> Any?, private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items.get(index))
    }
}
