package buzz.flicka.app.ui.myflicka

/**
 * Returns null for every item, so every item gets the same null content type.
 */
internal object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
