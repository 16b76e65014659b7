/*
 * Renders the tab strip above a title's episode or part list inside a lazy list item, followed by
 * a 12 dp gap. With no episodes only "MORE LIKE THIS" is shown and index 0 is forced. Otherwise
 * the first tab reads "EPISODES" for a series and "PARTS" for anything else. The stored selection
 * drives both the indicator and DetailsTabItems, whose clicks write back to it.
 */
package buzz.flicka.app.ui.details

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TabRow
import androidx.compose.material3.TabRowDefaults
import androidx.compose.material3.TabRowDefaults.tabIndicatorOffset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import buzz.flicka.app.data.model.EpisodeItem
import buzz.flicka.app.ui.theme.flickaDark
import buzz.flicka.app.ui.theme.flickaGold
import buzz.flicka.app.ui.theme.textPrimary

internal class EpisodeTabRow(
    private val episodesState: MutableState<List<EpisodeItem>>,
    private val activeIsSeriesState: MutableState<Boolean>,
    private val selectedTabState: MutableIntState,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        val episodes by episodesState
        val hasEpisodes = episodes.isNotEmpty()
        val firstTabLabel = if (activeIsSeriesState.value) "EPISODES" else "PARTS"
        val tabs = if (hasEpisodes) listOf(firstTabLabel, "MORE LIKE THIS") else listOf("MORE LIKE THIS")
        // The stored index is ignored while the list is empty, so a leftover value of 1 from an
        // earlier title still marks the single tab as selected.
        val tabIndex = if (hasEpisodes) selectedTabState.intValue else 0
        // The indicator clamps the index to the last tab position, so a stored value of 5 with two
        // tabs puts the gold line under tab 1.
        TabRow(
            selectedTabIndex = tabIndex,
            containerColor = flickaDark,
            contentColor = textPrimary,
            indicator = { tabPositions ->
                val effectiveIndex = tabIndex.coerceIn(0, maxOf(0, tabPositions.size - 1))
                TabRowDefaults.SecondaryIndicator(
                    Modifier.tabIndicatorOffset(tabPositions[effectiveIndex]),
                    color = flickaGold,
                )
            },
            divider = { },
        ) {
            DetailsTabItems(
                tabs = tabs,
                effectiveIndex = tabIndex,
                hasEpOrPartList = hasEpisodes,
                selectedTabState = selectedTabState,
            )()
        }
        Spacer(modifier = Modifier.height(12.dp))
    }
}
