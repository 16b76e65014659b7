/*
 * Sorts movie items by vote average, highest first, because the arguments to compareValues are
 * swapped.
 */
package buzz.flicka.app.ui.search

import buzz.flicka.app.data.model.MovieItem

internal class VoteAverageDescendingComparator : Comparator<MovieItem> {
    override fun compare(a: MovieItem, b: MovieItem) =
        compareValues(b.voteAverage, a.voteAverage)
}
