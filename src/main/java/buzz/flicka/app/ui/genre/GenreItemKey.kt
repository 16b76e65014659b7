package buzz.flicka.app.ui.genre

// Maps a list index to the key of the item at that position.
class GenreItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        // An index outside 0 until items.size throws IndexOutOfBoundsException.
        return key(items[index])
    }
}
