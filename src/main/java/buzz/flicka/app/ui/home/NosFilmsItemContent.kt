package buzz.flicka.app.ui.home

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import buzz.flicka.app.data.model.MovieItem
import buzz.flicka.app.ui.common.MovieCard

/**
 * Item content of the films row: one card per movie, reporting its id and series flag on click.
 */
fun NosFilmsItemContent(
    items: List<MovieItem>,
    onSelectMovie: (String, Boolean) -> Unit
): @Composable LazyItemScope.(index: Int) -> Unit =
    { index: Int ->
     val movie = items[index]
     MovieCard(
          movie = movie,
          onClick = { onSelectMovie(movie.id, movie.isSeries) },
          modifier = Modifier.width(130.dp),
          posterHeight = 180.dp,
     )
    }
