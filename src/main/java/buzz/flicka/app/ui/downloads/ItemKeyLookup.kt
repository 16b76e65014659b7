/*
 * Returns key(items[index]). An out-of-range index throws IndexOutOfBoundsException.
 */
package buzz.flicka.app.ui.downloads

class ItemKeyLookup(val key: Function1<Any, Any>, val items: List<Any>) : Function1<Int, Any> by ({ index: Int -> key(items[index]) })
