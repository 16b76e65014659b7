/*
 * A no-argument click callback that reports the bound movie's id and series flag to onSelectMovie.
 */
package buzz.flicka.app.ui.myflicka

import buzz.flicka.app.data.model.MovieItem

internal class MovieClick(
    private val onSelectMovie: (String, Boolean) -> Unit,
    private val movie: MovieItem
) : () -> Unit {
    override fun invoke() {
        onSelectMovie(movie.id, movie.isSeries)
    }
}
