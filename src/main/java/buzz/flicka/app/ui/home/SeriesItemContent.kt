package buzz.flicka.app.ui.home

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import buzz.flicka.app.data.model.MovieItem
import buzz.flicka.app.ui.common.MovieCard

/**
 * Item content of the series row: one card per series, reporting the item on click.
 */
fun SeriesItemContent(
    items: List<MovieItem>,
    onSelectSeries: (MovieItem) -> Unit
): @Composable LazyItemScope.(index: Int) -> Unit =
    { index: Int ->
       val item = items[index]
       MovieCard(
           movie = item,
           onClick = { onSelectSeries(item) },
           modifier = Modifier.width(135.dp),
           posterHeight = 185.dp,
       )
    }
