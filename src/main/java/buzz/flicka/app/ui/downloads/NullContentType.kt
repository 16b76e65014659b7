package buzz.flicka.app.ui.downloads

// Default per-item lambda that always yields null
object NullContentType : Function1<Any?, Any?> by ({ _: Any? -> null })
