/*
 * Applies the type function to the list item at the given index.
 */
package buzz.flicka.app.ui.home

class TendancesItemContentType(
        private val type: (item: Any?) -> Any?,
        private val list: List<Any?>
) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? = type.invoke(list[index])
}
