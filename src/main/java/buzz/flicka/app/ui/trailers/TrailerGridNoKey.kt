/*
 * A key function that returns null for every item, so no item gets its own key.
 */
package buzz.flicka.app.ui.trailers

object TrailerGridNoKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
