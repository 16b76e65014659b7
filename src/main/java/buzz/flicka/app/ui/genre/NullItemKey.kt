package buzz.flicka.app.ui.genre

// Key provider used when no item key is given: every item maps to null.
object NullItemKey : Function1<Any?, Any?> {
    /**
     * The Nothing? return type makes null the only possible result.
     */
    override fun invoke(item: Any?): Nothing? = null
}
