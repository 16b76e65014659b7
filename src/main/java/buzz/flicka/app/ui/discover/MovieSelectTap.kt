/*
 * Tap callback that passes the bound movie's id and its series flag to the supplied selection
 * handler.
 */
package buzz.flicka.app.ui.discover

import buzz.flicka.app.data.model.MovieItem

internal class MovieSelectTap(
    private val onSelectMovie: (String, Boolean) -> Unit,
    private val movie: MovieItem
) : () -> Unit {
    override fun invoke() = onSelectMovie(movie.id, movie.isSeries)
}
