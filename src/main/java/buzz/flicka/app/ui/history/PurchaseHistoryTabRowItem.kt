/*
 * Renders a horizontally scrolling row of tab chips as one lazy-list item, with the selection held
 * in a MutableState shared with the caller. Each chip compares its label with selectedTab.value to
 * pick its look. Clicking a chip writes its label back, which recomposes every chip that reads the
 * state. Labels are matched by string equality, so duplicate labels highlight together.
 */
package buzz.flicka.app.ui.history

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import buzz.flicka.app.ui.theme.FlickaCardBorder
import buzz.flicka.app.ui.theme.FlickaRed
import buzz.flicka.app.ui.theme.FlickaSurface
import buzz.flicka.app.ui.theme.TextSecondary

/* -- Tab Row -- */
internal class PurchaseHistoryTabRowItem(
    private val tabs: List<String>,
    private val selectedTab: MutableState<String>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // A nested horizontal LazyRow inside the outer list item, with 16dp side padding and 8dp
        // gaps between chips.
        LazyRow(
            modifier = Modifier
                .padding(bottom = 12.dp),
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Items have no key, so they are tracked by position. Every content type resolves to
            // null through NullContentType, so all chips share one type.
            items(
                count = tabs.size,
                key = null,
                contentType = ItemContentTypeAt(NullContentType::invoke, tabs)
            ) { index: Int ->
                val tab = tabs[index]
                // For example, with tabs All and Movies and selectedTab holding Movies, only the
                // second chip is highlighted.
                val isSelected = selectedTab.value == tab
                // Clip and border use the same 20dp rounded shape, so the fill and the outline
                // line up. Padding comes after clickable, so the padded area is also tappable.
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(20.dp))
                        .background(if (isSelected) FlickaRed else FlickaSurface)
                        .border(
                            width = 1.dp,
                            color = if (isSelected) FlickaRed else FlickaCardBorder,
                            shape = RoundedCornerShape(20.dp)
                        )
                        .clickable { selectedTab.value = tab }
                        .padding(horizontal = 16.dp, vertical = 6.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    // A selected label is white and bold; an unselected one uses the secondary
                    // colour at normal weight.
                    Text(
                        text = tab,
                        color = if (isSelected) Color.White else TextSecondary,
                        fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                        style = MaterialTheme.typography.labelMedium
                    )
                }
            }
        }
    }
}
