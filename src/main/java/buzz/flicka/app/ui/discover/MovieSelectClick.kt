/*
 * Click callback that passes one movie's id and series flag to the selection handler it was given.
 */
package buzz.flicka.app.ui.discover

import buzz.flicka.app.data.model.MovieItem

internal class MovieSelectClick(
    private val onSelectMovie: (String, Boolean) -> Unit,
    private val movie: MovieItem
) : () -> Unit {
    override fun invoke() = onSelectMovie(movie.id, movie.isSeries)
}
