package buzz.flicka.app.ui.search

/**
 * The default content type that will be received for items for which no custom content type has been
 * specified.
 */
object DefaultFilterItemContentType : Function1<Any?, Nothing?> {
    /**
     * Ignores its argument and always returns null for every item.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
