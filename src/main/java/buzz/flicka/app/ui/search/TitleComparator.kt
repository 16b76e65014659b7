/*
 * Sorts movie items alphabetically by title, ignoring case, since both titles are lowercased
 * before comparing.
 */
package buzz.flicka.app.ui.search

import buzz.flicka.app.data.model.MovieItem

internal class TitleComparator : Comparator<MovieItem> {
    override fun compare(a: MovieItem, b: MovieItem) =
        compareValues(a.title.lowercase(), b.title.lowercase())
}
