/*
 * Draws one genre filter chip in a lazy row, taking its label from the list by index and styling
 * it by whether that label equals the shared selected-genre state. Background, border, text colour
 * and weight all follow that one comparison. A tap writes back into the same state through
 * GenreChipClick, so the next recomposition restyles every chip. The handler is remembered per
 * selection flag and label, so it is rebuilt only when either changes.
 */
package buzz.flicka.app.ui.discover

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import buzz.flicka.app.ui.theme.FlickaCardBorder
import buzz.flicka.app.ui.theme.FlickaRed
import buzz.flicka.app.ui.theme.FlickaSurface
import buzz.flicka.app.ui.theme.TextPrimary
import buzz.flicka.app.ui.theme.TextSecondary

internal class GenreChipItem(
    private val items: List<String>,
    private val selectedGenreState: MutableState<String>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside the list throws, so the caller must size the lazy list from the same
        // items.
        val chip = items[index]
        // Reading the state here recomposes this chip when the selection moves, and duplicate
        // labels would all show as selected.
        val isSelected = selectedGenreState.value == chip
        val chipBackground = if (isSelected) FlickaRed else FlickaSurface
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(16.dp))
                .background(chipBackground)
                .border(
                    width = 1.dp,
                    color = if (isSelected) FlickaRed else FlickaCardBorder,
                    shape = RoundedCornerShape(16.dp)
                )
                .clickable(onClick = remember(isSelected, chip) { GenreChipClick(isSelected, chip, selectedGenreState) })
                .padding(
                    horizontal = 14.dp,
                    vertical = 6.dp
                )
        ) {
            Text(
                text = chip,
                color = if (isSelected) TextPrimary else TextSecondary,
                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}
