/*
 * Draws the trailer card at a grid index, and clicking a card stores that trailer in the shared
 * playing state.
 */
package buzz.flicka.app.ui.trailers

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import buzz.flicka.app.data.model.TrailerItem

class TrailerGridItem(
    private val items: List<TrailerItem>,
    private val playingTrailer: MutableState<TrailerItem?>
) {
    @Composable
    operator fun invoke(gridItemScope: LazyGridItemScope, index: Int) {
        val trailer = items[index]
        // Clicking a card makes it the trailer being played
        val onClick = remember { { tapped: TrailerItem -> playingTrailer.value = tapped } }
        TrailerCard(trailer, onClick)
    }
}
