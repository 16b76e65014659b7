/*
 * Sorts movie items newest year first by comparing the second item's year against the first's.
 */
package buzz.flicka.app.ui.search

import buzz.flicka.app.data.model.MovieItem

internal class YearDescendingComparator : Comparator<MovieItem> {
    override fun compare(a: MovieItem, b: MovieItem) = compareValues(b.year, a.year)
}
