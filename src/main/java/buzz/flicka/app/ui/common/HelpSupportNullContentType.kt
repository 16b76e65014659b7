package buzz.flicka.app.ui.common

/** Default content type for list items: every item gets a null content type. */
internal object HelpSupportNullContentType : Function1<Any?, Nothing?> {
  /**
   * Ignores the item, so every item shares the same null type.
   */
  override fun invoke(item: Any?): Nothing? {
    return null
  }
}
