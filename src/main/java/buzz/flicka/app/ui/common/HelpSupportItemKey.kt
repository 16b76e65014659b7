package buzz.flicka.app.ui.common

/** Maps a list index to the key of the item at that index. */
internal class HelpSupportItemKey(
  private val key: Function1<Any?, Any?>,
  private val items: List<*>,
) : Function1<Int, Any?> {
  override fun invoke(index: Int): Any? {
    // The key function gets the item itself, not the index.
    return key.invoke(items.get(index))
  }
}
