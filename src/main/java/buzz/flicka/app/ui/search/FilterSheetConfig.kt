/*
 * Holds a title, option strings, the current choice and a selection callback.
 */
package buzz.flicka.app.ui.search

data class FilterSheetConfig(
    val title: String,
    val options: List<String>,
    val currentSelected: String,
    val onSelect: (String) -> Unit
)
