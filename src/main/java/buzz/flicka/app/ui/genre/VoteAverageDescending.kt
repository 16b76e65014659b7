/*
 * Elements must be MovieItem instances, because the casts throw for anything else. The argument
 * swap reverses the natural order.
 */
package buzz.flicka.app.ui.genre

import buzz.flicka.app.data.model.MovieItem

internal class VoteAverageDescending<T> : Comparator<T> {

    // Highest vote average first.
    override fun compare(a: T, b: T): Int = compareValues((b as MovieItem).voteAverage, (a as MovieItem).voteAverage)

}
