/*
 * Draws one row of sort chips followed by a count of the titles currently shown, as a lazy grid
 * item. The active sort is whatever string sortState holds. Tapping a chip stores that option, and
 * because the state is read during composition the chips restyle on the next recomposition. Unlike
 * the genre chips, tapping the active option leaves it set rather than clearing it. The count
 * reads only displayItems' size, so this row never sorts or filters the list itself.
 */
package buzz.flicka.app.ui.genre

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import buzz.flicka.app.data.model.MovieItem
import buzz.flicka.app.ui.theme.DividerDark
import buzz.flicka.app.ui.theme.NetflixRed
import buzz.flicka.app.ui.theme.TextSecondary
import buzz.flicka.app.ui.theme.TextTertiary

@Composable
internal fun LazyGridItemScope.GenreSortItem(
    sortOptions: List<String>,
    displayItems: List<MovieItem>,
    sortState: MutableState<String>,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Activity is matched by string equality, so if sortState holds a value missing from
        // sortOptions, no chip is highlighted.
        sortOptions.forEach { option ->
            val isActive = sortState.value == option
            // An active chip gets a 15% red tint with a red border, and an inactive one stays
            // transparent with a divider border.
            Surface(
                modifier = Modifier.clickable { sortState.value = option },
                shape = RoundedCornerShape(20.dp),
                color = if (isActive) NetflixRed.copy(alpha = 0.15f) else Color.Transparent,
                border = BorderStroke(1.dp, if (isActive) NetflixRed else DividerDark),
            ) {
                Text(
                    text = option,
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 5.dp),
                    color = if (isActive) NetflixRed else TextSecondary,
                    fontSize = 11.sp,
                    fontWeight = if (isActive) FontWeight.SemiBold else FontWeight.Normal,
                )
            }
        }
        // The weighted spacer takes all leftover width, which pushes the count to the row's right
        // end.
        Spacer(Modifier.weight(1f))
        // The plural "s" is added for any size except 1, for example "0 titles", "1 title" and "12
        // titles".
        Text(
            text = "${displayItems.size} title${if (displayItems.size != 1) "s" else ""}",
            color = TextTertiary,
            fontSize = 11.sp,
        )
    }
}
