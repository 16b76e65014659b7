/*
 * Renders a horizontally scrollable row of genre chips inside a lazy grid item: an "All" chip
 * first, then one chip per entry of availableGenres in list order. The shared genreFilter state
 * holds the selection, where null means no filter and a string means that genre. Each tap writes
 * that state. Because the state is read during composition, the row recomposes and restyles the
 * chips, and the caller holding the same state sees the new value. Selected chips are filled red
 * with bold white text and no border, while the others use the card colour with a thin divider
 * border.
 */
package buzz.flicka.app.ui.genre

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import buzz.flicka.app.ui.theme.DividerDark
import buzz.flicka.app.ui.theme.FlickaCard
import buzz.flicka.app.ui.theme.NetflixRed
import buzz.flicka.app.ui.theme.TextSecondary

@Composable
internal fun LazyGridItemScope.GenreFilterChipsItem(
    availableGenres: List<String>,
    genreFilter: MutableState<String?>,
) {
    // The horizontal scroll lets the chips extend past the grid cell's width instead of being
    // squeezed, and Top alignment keeps chips of different heights level at their tops.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Genre entries are non-null strings, so a null filter means only "All" is highlighted,
        // and a set filter means "All" is not.
        val allSelected = genreFilter.value == null
        // Tapping "All" always sets the filter to null, even if it is already null.
        Surface(
            modifier = Modifier.clickable { genreFilter.value = null },
            shape = RoundedCornerShape(16.dp),
            color = if (allSelected) NetflixRed else FlickaCard,
            border = if (allSelected) null else BorderStroke(1.dp, DividerDark),
        ) {
            Text(
                text = "All",
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                color = if (allSelected) Color.White else TextSecondary,
                fontSize = 11.sp,
                fontWeight = if (allSelected) FontWeight.SemiBold else FontWeight.Normal,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // With an empty list only the "All" chip appears. If the same genre string is listed
        // twice, both chips highlight together because selection is matched by string equality.
        availableGenres.forEach { genre ->
            val isSelected = genreFilter.value == genre
            Surface(
                // Tapping the selected genre again clears the filter.
                modifier = Modifier.clickable {
                    // isSelected is captured from the composition that built this chip. With the
                    // filter at "Drama", tapping "Drama" stores null and tapping "Comedy" stores
                    // "Comedy".
                    genreFilter.value = if (isSelected) null else genre
                },
                shape = RoundedCornerShape(16.dp),
                color = if (isSelected) NetflixRed else FlickaCard,
                border = if (isSelected) null else BorderStroke(1.dp, DividerDark),
            ) {
                Text(
                    text = genre,
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                    color = if (isSelected) Color.White else TextSecondary,
                    fontSize = 11.sp,
                    fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
