/*
 * Grid header text naming the selected subtitle language, with wording that depends on whether the
 * search returned any results.
 */
package buzz.flicka.app.ui.search

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import buzz.flicka.app.data.model.MovieItem
import buzz.flicka.app.ui.theme.textSecondary

@Composable
internal fun LazyGridItemScope.SearchScreenSubtitle(
    results: MutableState<List<MovieItem>>,
    selectedSubtitles: MutableState<String>,
) {
    // Reading both state values here makes the text update when either changes; an empty results
    // list picks the no-match wording, e.g. subtitles "French" with no results gives Oops... None
    // of the work we have has "French" subtitles.
    val subtitle = if (results.value.isNotEmpty()) {
        "Titles with \"${selectedSubtitles.value}\" Subtitles"
    } else {
        "Oops... None of the work we have has \"${selectedSubtitles.value}\" subtitles"
    }
    Text(
        text = subtitle,
        fontSize = 12.sp,
        color = textSecondary,
        modifier = Modifier.padding(bottom = 8.dp),
    )
}
