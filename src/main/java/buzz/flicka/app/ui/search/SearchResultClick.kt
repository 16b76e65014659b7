/*
 * Click handler that reports the bound movie's id and isSeries flag to onSelectMovie.
 */
package buzz.flicka.app.ui.search

import buzz.flicka.app.data.model.MovieItem

internal class SearchResultClick(
    private val onSelectMovie: (String, Boolean) -> Unit,
    private val movie: MovieItem,
) : Function0<Unit> {
    override fun invoke() {
        onSelectMovie(movie.id, movie.isSeries)
    }
}
