/*
 * Stateless function object that returns null for any input item.
 */
package buzz.flicka.app.ui.discover

private object ItemsNullKeyB : (Any) -> Nothing? {
    override fun invoke(input: Any): Nothing? = null
}
