/*
 * Turns a per-item key lambda into a per-index one using items[index].
 */
package buzz.flicka.app.ui.home

class MasonryKeyAt(private val key: (item: Any?) -> Any?, private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return key.invoke(items.get(index))
    }
}
