package buzz.flicka.app.ui.home

/**
 * The default empty content type class
 */
object SeriesNullContentType : Function1<@ParameterName(name = "item") Any?, Nothing?> {
    /**
     * Returns null for every item, so all series share one content type.
     */
    override operator fun invoke(item: @ParameterName(name = "item") Any?): Nothing? = null
}
