package buzz.flicka.app.ui.common

/** Maps a list index to the content type of the item at that index. */
internal class HelpSupportItemContentType(
  private val contentType: Function1<Any?, Any?>,
  private val items: List<*>,
) : Function1<Int, Any?> {
  override fun invoke(index: Int): Any? {
    // Out-of-range indexes throw, the same as items.get would.
    return contentType.invoke(items.get(index))
  }
}
