package buzz.flicka.app.ui.community

/**
 * An out-of-range index still throws, because items is indexed before null is returned.
 */
internal class IndexedItemContentType(val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The item is looked up, but no content type is given
        items[index]
        return null
    }
}
