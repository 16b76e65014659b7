package buzz.flicka.app.ui.home

class TendancesItemKey(
        private val key: Function1<@ParameterName(name = "item") Any?, Any>,
        private val list: List<Any?>
) : Function1<@ParameterName(name = "index") Int, Any> {
    /**
     * Index must be within the list's bounds; the key is never null.
     */
    override operator fun invoke(index: Int): Any = this.key.invoke(this.list[index])
}
