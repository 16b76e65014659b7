package buzz.flicka.app.ui.home

/**
 * The default empty content type class
 */
object SeriesNullContentType : Function1<Any?, Nothing?> {
    /**
     * Returns null for every item, so all series share one content type.
     */
    override operator fun invoke(item: Any?): Nothing? = null
}
