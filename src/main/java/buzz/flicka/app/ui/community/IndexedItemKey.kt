/*
 * Turns a list index into a key from the index and its item.
 */
package buzz.flicka.app.ui.community

internal class IndexedItemKey(val key: (Int, Any?) -> Any, val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
