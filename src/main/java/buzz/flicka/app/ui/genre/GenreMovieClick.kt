/*
 * Function object that, when invoked, passes the movie's id and series flag to the selection
 * callback.
 */
package buzz.flicka.app.ui.genre

import buzz.flicka.app.data.model.MovieItem

internal class GenreMovieClick(
    private val onSelectMovie: (String, Boolean) -> Unit,
    private val movie: MovieItem,
) : () -> Unit {
    override fun invoke() = onSelectMovie(movie.id, movie.isSeries)
}
