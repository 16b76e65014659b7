/*
 * Returns the key function's result for the list item at that index.
 */
package buzz.flicka.app.ui.home

class TendancesItemKey(
        private val key: (item: Any?) -> Any,
        private val list: List<Any?>
) : Function1<Int, Any> {
    override operator fun invoke(index: Int): Any = key.invoke(list[index])
}
