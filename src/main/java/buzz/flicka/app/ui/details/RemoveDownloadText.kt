/*
 * Renders the confirmation text of the delete-download dialog, quoting the title of the current
 * movie.
 */
package buzz.flicka.app.ui.details

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp
import buzz.flicka.app.data.model.MovieItem
import buzz.flicka.app.ui.theme.textSecondary

internal class RemoveDownloadText(
    private val movie: MutableState<MovieItem?>
) {

    @Composable
    operator fun invoke() {
        // With no movie loaded, the quoted name becomes "this movie" rather than being left empty.
        val movieTitle = movie.value?.title ?: "this movie"
        Text(
            "Are you sure you want to remove \"$movieTitle\" from your device? This will free up storage space.",
            color = textSecondary,
            fontSize = 14.sp
        )
    }
}
