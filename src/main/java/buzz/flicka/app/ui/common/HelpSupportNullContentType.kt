package buzz.flicka.app.ui.common

/** Default content type for list items: every item gets a null content type. */
internal object HelpSupportNullKey : Function1<Any?, Nothing?> {
  /**
   * Ignores the item, so every item shares the same null type.
   */
  override fun invoke(p1: Any?): Nothing? {
    return null
  }
}
