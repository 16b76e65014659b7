package buzz.flicka.app.ui.home

/**
 * Maps an item index to the key of the item at that index.
 */
class SeriesItemKey(
        private val key: (item: Any?) -> Any,
        private val list: List<Any?>
) : Function1<Int, Any> {
    /**
     * Index must be within the list's bounds; the key is never null.
     */
    override operator fun invoke(index: Int): Any = key(list[index])
}
