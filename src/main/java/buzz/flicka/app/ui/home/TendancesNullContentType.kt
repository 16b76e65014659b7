/*
 * Content type function that yields null for every item, whatever it is.
 */
package buzz.flicka.app.ui.home

object TendancesNullContentType : Function1<Any?, Nothing?> {
    override operator fun invoke(item: Any?): Nothing? = null
}
