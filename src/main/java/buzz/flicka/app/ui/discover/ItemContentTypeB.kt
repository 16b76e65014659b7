/*
 * Turns a per-item content-type function into a lookup by index; indexes outside the list throw.
 */
package buzz.flicka.app.ui.discover

private class ItemContentTypeB(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
