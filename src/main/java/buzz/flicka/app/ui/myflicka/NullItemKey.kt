package buzz.flicka.app.ui.myflicka

/**
 * Returns null for every item, so lazy layouts key items by position.
 */
internal object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
