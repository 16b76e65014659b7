/*
 * Draws one tappable chip in a lazy list for the DJ name at the given index, and writes that name
 * into the shared editFavoriteDj state when tapped. A chip counts as selected when the state
 * equals its own text, so only chips whose name matches the state are highlighted; with distinct
 * names that is one chip. A selected chip gets a NetflixRed fill and border and white bold text,
 * and the others use the card colors.
 */
package buzz.flicka.app.ui.account

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import buzz.flicka.app.ui.theme.FlickaCard
import buzz.flicka.app.ui.theme.FlickaCardBorder
import buzz.flicka.app.ui.theme.NetflixRed
import buzz.flicka.app.ui.theme.TextSecondary

class AccountDjItem(
    private val items: List<Any>,
    private val editFavoriteDj: MutableState<String>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws ClassCastException if the item is not a String, and an index outside
        // items throws too.
        val dj: String = items[index] as String
        val selected: Boolean = editFavoriteDj.value == dj
        // Keying remember on dj keeps the same lambda across recompositions until the chip's name
        // changes, so clickable gets a stable callback.
        val onClickDj: () -> Unit = remember(dj) { { editFavoriteDj.value = dj } }
        // Clipping before background makes the fill follow the 6dp corners, and clickable sits
        // before padding so the padded area also takes taps.
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(6.dp))
                .background(if (selected) NetflixRed else FlickaCard)
                .border(
                    1.dp,
                    if (selected) NetflixRed else FlickaCardBorder,
                    RoundedCornerShape(6.dp)
                )
                .clickable(onClick = onClickDj)
                .padding(horizontal = 10.dp, vertical = 6.dp),
            contentAlignment = Alignment.TopStart
        ) {
            Text(
                text = dj,
                color = if (selected) Color.White else TextSecondary,
                fontSize = 11.sp,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal
            )
        }
    }
}
