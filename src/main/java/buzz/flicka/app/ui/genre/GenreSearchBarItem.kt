/*
 * Builds the genre grid's top bar, which switches between a title view and an inline search field.
 * Two MutableStates drive it: searchActiveState picks which branch is drawn, and searchQueryState
 * holds the text. Other composables that read the same query state therefore update on every
 * keystroke. Tapping Search turns search on, and Close turns it off and empties the query. The
 * keyboard's search action only clears focus and leaves the query untouched.
 */
package buzz.flicka.app.ui.genre

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import buzz.flicka.app.ui.theme.FlickaCard
import buzz.flicka.app.ui.theme.NetflixRed
import buzz.flicka.app.ui.theme.TextPrimary
import buzz.flicka.app.ui.theme.TextSecondary
import buzz.flicka.app.ui.theme.TextTertiary

/**
 * Holds no state of its own: both MutableStates come in through the constructor and are only read
 * and written here, and the focus manager is used only to drop focus.
 */
private class GenreSearchBarItem(
    private val onBack: () -> Unit,
    private val pageTitle: String,
    private val searchActiveState: MutableState<Boolean>,
    private val focusManager: FocusManager,
    private val searchQueryState: MutableState<String>,
) {
    /**
     * Because searchActiveState.value is read during composition, flipping it recomposes the item
     * into the other branch.
     */
    @Composable
    operator fun LazyGridItemScope.invoke() {
        // Status bar padding keeps the buttons out of the system status bar when this row is drawn
        // at the top edge of the screen.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(top = 4.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The back button sits outside the if/else, so it appears both while searching and
            // while showing the title.
            IconButton(onClick = onBack) {
                Icon(
                    Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = "Back",
                    tint = TextSecondary,
                    modifier = Modifier.size(22.dp),
                )
            }

            // Search field replaces the title while search is active
            if (searchActiveState.value) {
                // weight(1f) gives the field the width left between the back and close buttons.
                // The clip comes before the background so the fill follows the 8 dp rounded
                // corners, and the border uses the same shape so the two line up.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(8.dp))
                        .background(FlickaCard)
                        .border(1.dp, NetflixRed, RoundedCornerShape(8.dp))
                        .padding(horizontal = 12.dp, vertical = 9.dp),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    // The Box stacks its children, so this placeholder is drawn under the text
                    // field and shows only while the query is exactly empty. A single space hides
                    // it.
                    val searchQuery by searchQueryState
                    if (searchQuery.isEmpty()) {
                        Text(
                            "Search in $pageTitle…",
                            color = TextTertiary,
                            fontSize = 13.sp,
                        )
                    }
                    // Each edit writes straight into the shared query state, so filtering follows
                    // the text as it is typed. The Search key therefore has nothing to submit and
                    // only clears focus.
                    BasicTextField(
                        value = searchQuery,
                        onValueChange = { searchQueryState.value = it },
                        singleLine = true,
                        textStyle = TextStyle(color = TextPrimary, fontSize = 13.sp),
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                        keyboardActions = KeyboardActions(onSearch = { focusManager.clearFocus() }),
                        cursorBrush = SolidColor(NetflixRed),
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                // Close resets both states together, so the bar goes back to the title and readers
                // of the query see an empty string rather than the text last typed.
                IconButton(
                    onClick = {
                        searchActiveState.value = false
                        searchQueryState.value = ""
                    },
                ) {
                    Icon(
                        Icons.Default.Close,
                        contentDescription = "Clear",
                        tint = TextSecondary,
                        modifier = Modifier.size(14.dp),
                    )
                }
            } else {
                // weight(1f) with one line and an ellipsis keeps a long title from pushing the
                // search button off the row.
                Text(
                    pageTitle,
                    color = TextPrimary,
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    modifier = Modifier.weight(1f),
                )
                // This only turns search mode on and leaves the query as it is. Because Close
                // empties the query when leaving search, reopening from here shows an empty field
                // with the placeholder.
                IconButton(onClick = { searchActiveState.value = true }) {
                    Icon(
                        Icons.Default.Search,
                        contentDescription = "Search",
                        tint = TextSecondary,
                        modifier = Modifier.size(22.dp),
                    )
                }
            }
        }
    }
}
