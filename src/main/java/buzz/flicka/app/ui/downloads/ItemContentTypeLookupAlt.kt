/*
 * Maps an index to contentType of the item at that index.
 */
package buzz.flicka.app.ui.downloads

class ItemContentTypeLookupAlt(val contentType: Function1<Any, Any?>, val items: List<Any>) : Function1<Int, Any?> by ({ index: Int -> contentType(items[index]) })
