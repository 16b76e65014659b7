package buzz.flicka.app.ui.home

// Default per-item lambda of the grid: yields null for every item.
object MasonryNullContentType : Function1<Any?, Nothing?> {
    /**
     * The item is ignored: every item, null ones included, yields null.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
