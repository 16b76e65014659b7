/*
 * Passing b before a to compareValues reverses the natural order of releaseDate.
 */
package buzz.flicka.app.ui.genre

import buzz.flicka.app.data.model.MovieItem

internal class ReleaseDateDescending<T : MovieItem> : Comparator<T> {
    // Newest release date first.
    override fun compare(a: T, b: T): Int = compareValues(b.releaseDate, a.releaseDate)
}
