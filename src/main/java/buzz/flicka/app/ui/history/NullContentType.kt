/*
 * Content-type function that ignores its item and always returns null.
 */
package buzz.flicka.app.ui.history

internal object NullContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
