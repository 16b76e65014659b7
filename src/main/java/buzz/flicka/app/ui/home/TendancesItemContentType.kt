package buzz.flicka.app.ui.home

class TendancesItemContentType(
        private val type: Function1<@ParameterName(name = "item") Any?, Any?>,
        private val list: List<Any?>
) : Function1<@ParameterName(name = "index") Int, Any?> {
    /**
     * Index must be within the list's bounds; a null type is allowed.
     */
    override operator fun invoke(index: Int): Any? = this.type.invoke(this.list[index])
}
