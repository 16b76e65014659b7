/*
 * Looks up the item at an index and returns its computed key.
 */
package buzz.flicka.app.ui.history

/* -- Tab Row -- */
internal class TabItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<*>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
