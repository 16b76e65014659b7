/*
 * A content-type function that returns null whatever item it receives.
 */
package buzz.flicka.app.ui.community

internal object TrendingNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
