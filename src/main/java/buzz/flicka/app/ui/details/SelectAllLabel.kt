/*
 * Labels the bulk-selection toggle in a row, showing "Deselect All" when the number of selected
 * ids equals the number of episodes and "Select All" otherwise.
 */
package buzz.flicka.app.ui.details

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import buzz.flicka.app.data.model.EpisodeItem
import buzz.flicka.app.ui.theme.flickaGold

internal class SelectAllLabel(
    private val selectedEpisodeIdsState: MutableState<Set<String>>,
    private val episodesState: MutableState<List<EpisodeItem>>,
) {
    @Composable
    operator fun RowScope.invoke() {
        // Only the sizes are compared, not which ids are selected. With no episodes and an empty
        // selection both sizes are 0, so the label reads "Deselect All".
        val selectedEpisodeIds by selectedEpisodeIdsState
        val currentEpisodes by episodesState
        Text(
            if (selectedEpisodeIds.size == currentEpisodes.size) "Deselect All" else "Select All",
            color = flickaGold,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
