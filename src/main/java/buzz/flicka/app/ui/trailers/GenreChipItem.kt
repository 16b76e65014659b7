/*
 * Draws one genre filter chip for each lazy-list index. The instance holds the genre list and a
 * shared selected-genre state. Tapping a chip writes its genre into that state, so every chip
 * redraws against the new selection.
 */
package buzz.flicka.app.ui.trailers

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import buzz.flicka.app.ui.theme.FlickaCardDark
import buzz.flicka.app.ui.theme.NetflixRed
import buzz.flicka.app.ui.theme.TextSecondary

internal class GenreChipItem(
    private val genres: List<String>,
    private val selectedGenre: MutableState<String>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val genre = genres[index]
        // Selection compares strings, so duplicate genre names would all show as selected at once.
        val selected = genre == selectedGenre.value
        FilterChip(
            selected = selected,
            onClick = remember(genre) { { selectedGenre.value = genre } },
            label = { Text(genre) },
            colors = FilterChipDefaults.filterChipColors(
                containerColor = FlickaCardDark,
                labelColor = TextSecondary,
                selectedContainerColor = NetflixRed,
                selectedLabelColor = Color.White
            )
        )
    }
}
