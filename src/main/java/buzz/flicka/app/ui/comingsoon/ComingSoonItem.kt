package buzz.flicka.app.ui.comingsoon

import buzz.flicka.app.data.model.MovieItem

/** One upcoming title with the release label, synopsis and genres that Coming soon shows. */
data class ComingSoonItem(
    val movie: MovieItem,
    val releaseLabel: String,
    val synopsis: String,
    val genres: List<String>,
)
