/*
 * A content-type function that returns null for any item given.
 */
package buzz.flicka.app.ui.community

internal object NewThisWeekNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
