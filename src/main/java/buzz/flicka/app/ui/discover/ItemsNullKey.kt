/*
 * Key function that returns null for every item, whatever its value.
 */
package buzz.flicka.app.ui.discover

private object ItemsNullKey : (Any) -> Nothing? {
    override fun invoke(input: Any): Nothing? = null
}
