/*
 * Maps a list index to the key of the item at that index.
 */
package buzz.flicka.app.ui.account

class ItemKeyOf(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
