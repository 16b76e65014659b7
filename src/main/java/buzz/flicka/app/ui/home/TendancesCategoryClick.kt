/*
 * Binds a category to the callback; each invocation reports that same category.
 */
package buzz.flicka.app.ui.home

class TendancesCategoryClick(
    private val onSelectCategory: (cat: String) -> Unit,
    private val cat: String
) : Function0<Unit> {
    override operator fun invoke() {
        onSelectCategory(cat)
    }
}
