/*
 * Returns null for any item, so every item gets one shared content type.
 */
package buzz.flicka.app.ui.account

class NullContentType : Function1<Any?, Void?> {
    override fun invoke(item: Any?): Void? {
        return null
    }
}
