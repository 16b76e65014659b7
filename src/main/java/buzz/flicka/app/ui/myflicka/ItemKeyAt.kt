/*
 * Turns a per-item key function into an index lookup over items.
 */
package buzz.flicka.app.ui.myflicka

private class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        return key(items[i])
    }
}
