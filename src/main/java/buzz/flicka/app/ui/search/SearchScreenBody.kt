/*
 * Renders the search screen body: an app bar with the live query field, a row of filter chips, an
 * optional summary of active filters with a reset action, and then one of three states: loading
 * skeletons, an empty message, or a three-column grid of results. SearchScreenBody keeps the
 * MutableState holders it is given, and reads them during composition, so any write to them (from
 * the chips, the reset link or the query field here) recomposes the body. Chips write a FilterType
 * into activeBottomSheet and do not change filters themselves. hasActiveFilter is a plain Boolean,
 * so whether the summary row shows depends on the value the caller computed.
 */
package buzz.flicka.app.ui.search

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import buzz.flicka.app.data.model.MovieItem
import buzz.flicka.app.ui.theme.*

class SearchScreenBody(
  private val selectedSort: MutableState<String>,
  private val selectedGenre: MutableState<String>,
  private val selectedActor: MutableState<String>,
  private val selectedDirector: MutableState<String>,
  private val selectedLanguage: MutableState<String>,
  private val selectedAgeRating: MutableState<String>,
  private val selectedSubtitles: MutableState<String>,
  private val selectedYear: MutableState<String>,
  private val hasActiveFilter: Boolean,
  private val query: MutableState<String>,
  private val onSelectMovie: (String, Boolean) -> Unit,
  private val focusManager: FocusManager,
  private val onBack: () -> Unit,
  private val focusRequester: FocusRequester,
  private val activeBottomSheet: MutableState<FilterType>,
  private val selectedCategory: MutableState<String>,
  private val isLoading: MutableState<Boolean>,
  private val results: MutableState<List<MovieItem>>,
) {
  @Composable
  operator fun invoke(padding: PaddingValues) {
    // Only the scaffold's bottom inset is applied. The top stays 0 because the app bar Surface
    // applies statusBarsPadding itself, and adding the top inset here as well would count it
    // twice.
    Column(
      modifier = Modifier
        .fillMaxSize()
        .padding(
          start = 0.dp,
          top = 0.dp,
          end = 0.dp,
          bottom = padding.calculateBottomPadding(),
        )
        .background(scaffoldBackground),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start
    ) {
      Surface(
        modifier = Modifier.fillMaxWidth().statusBarsPadding(),
        color = appBarBackground
      ) {
        SearchAppBar(
          focusManager = focusManager,
          onBack = onBack,
          query = query,
          focusRequester = focusRequester
        )
      }
      LazyRow(
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
      ) {
        // While sort holds its default "Top Results", the chip reads "Sort" and is unselected. Any
        // other value becomes the label and marks the chip selected. A tap only records SORT in
        // activeBottomSheet as the sheet to open.
        item { FilterChipPill(if (selectedSort.value == "Top Results") "Sort" else selectedSort.value, selectedSort.value != "Top Results") { activeBottomSheet.value = FilterType.SORT } }
        // Each chip class is built with its state and the shared sheet holder, then invoked with
        // this LazyItemScope. Category has no chip in this row, but the summary and the reset
        // below still count it.
        item { GenreFilterChip(selectedGenre, activeBottomSheet)(this) }
        item { ActorFilterChip(selectedActor, activeBottomSheet)(this) }
        item { DirectorFilterChip(selectedDirector, activeBottomSheet)(this) }
        item { LanguageFilterChip(selectedLanguage, activeBottomSheet)(this) }
        item { AgeRatingFilterChip(selectedAgeRating, activeBottomSheet)(this) }
        item { SubtitlesFilterChip(selectedSubtitles, activeBottomSheet)(this) }
        item { YearFilterChip(selectedYear, activeBottomSheet)(this) }
      }
      // The condition uses the caller's flag and not the values below. If that flag is false, the
      // summary and "Reset all" stay hidden even when some value differs from its default.
      if (hasActiveFilter) {
        // Each value is kept only when it differs from its own default string, and listOfNotNull
        // drops the rest. For example, if only genre and year were changed, the list holds exactly
        // those two labels, in genre-then-year order.
        val activeLabels = listOfNotNull(
          selectedSort.value.takeIf { it != "Top Results" },
          selectedGenre.value.takeIf { it != "All Genres" },
          selectedCategory.value.takeIf { it != "All Types" },
          selectedLanguage.value.takeIf { it != "All Languages" },
          selectedAgeRating.value.takeIf { it != "All Ratings" },
          selectedSubtitles.value.takeIf { it != "No Filter" },
          selectedActor.value.takeIf { it != "All Actors" },
          selectedDirector.value.takeIf { it != "All Directors" },
          selectedYear.value.takeIf { it != "All Years" }
        )
        Row(
          modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 2.dp),
          horizontalArrangement = Arrangement.Start,
          verticalAlignment = Alignment.CenterVertically
        ) {
          Text("Sort By", color = textTertiary, fontSize = 11.sp)
          Spacer(modifier = Modifier.width(6.dp))
          // Only the first three labels are joined with " · ", so a fourth or later active filter
          // is never named. weight(1f) with a single ellipsized line lets the text shrink so that
          // "Reset all" keeps its space.
          Text(
            text = activeLabels.take(3).joinToString(" · "),
            color = flickaGold,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.weight(1f),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
          )
          Text(
            text = "Reset all",
            color = netflixRed,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.clickable {
              // These defaults must match the strings checked when building activeLabels, or a
              // reset filter would still show as active. The reset leaves query and
              // activeBottomSheet unchanged.
              selectedSort.value = "Top Results"
              selectedGenre.value = "All Genres"
              selectedCategory.value = "All Types"
              selectedLanguage.value = "All Languages"
              selectedAgeRating.value = "All Ratings"
              selectedSubtitles.value = "No Filter"
              selectedActor.value = "All Actors"
              selectedDirector.value = "All Directors"
              selectedYear.value = "All Years"
            }
          )
        }
      }
      // Loading wins over results: skeletons show even if results still holds items from an
      // earlier search.
      if (isLoading.value) {
        LazyVerticalGrid(
          columns = GridCells.Fixed(3),
          modifier = Modifier.fillMaxSize(),
          contentPadding = PaddingValues(16.dp),
          horizontalArrangement = Arrangement.spacedBy(10.dp),
          verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
          // Nine placeholders fill three full rows of the fixed three-column grid, and each one
          // gets its index.
          items(9) { SearchScreenSlots.skeletonCard(this, it) }
        }
      } else if (results.value.isEmpty()) {
        Box(
          modifier = Modifier.fillMaxSize().padding(24.dp),
          contentAlignment = Alignment.Center
        ) {
          Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(
              imageVector = Icons.Default.Search,
              contentDescription = null,
              modifier = Modifier.size(48.dp),
              tint = textSecondary
            )
            Spacer(modifier = Modifier.height(12.dp))
            // A blank query, including one that is only whitespace, means the filters alone left
            // nothing to show, so the message leaves out the quoted query.
            Text(
              text = if (query.value.isBlank()) {
                "No titles match the selected filters"
              } else {
                "No results for \"${query.value}\""
              },
              color = textPrimary,
              fontSize = 16.sp,
              fontWeight = FontWeight.Bold
            )
            Spacer(modifier = Modifier.height(6.dp))
            Text(
              text = "Try clearing filters or searching for DJ Afro, Action, or Series.",
              color = textSecondary,
              fontSize = 12.sp
            )
          }
        }
      } else {
        LazyVerticalGrid(
          columns = GridCells.Fixed(3),
          modifier = Modifier.fillMaxSize(),
          contentPadding = PaddingValues(14.dp),
          horizontalArrangement = Arrangement.spacedBy(8.dp),
          verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
          // maxLineSpan makes the title header take the full row above the posters, not a single
          // grid cell.
          item(span = {
            GridItemSpan(maxLineSpan)
          }) {
            SearchScreenTitle(query, selectedLanguage, selectedGenre, selectedAgeRating, results)
          }
          // The subtitle header is added only while the subtitles filter differs from its "No
          // Filter" default.
          if (selectedSubtitles.value != "No Filter") {
            item(span = {
              GridItemSpan(maxLineSpan)
            }) { SearchScreenSubtitle(results, selectedSubtitles) }
          }
          // Items are keyed by id, so ids must be unique within results, because the lazy grid
          // rejects duplicate keys. Each card gets a SearchResultClick that pairs onSelectMovie
          // with its movie.
          items(results.value, key = { it.id }) { movie ->
            SearchPosterCard(movie, SearchResultClick(onSelectMovie, movie))
          }
        }
      }
    }
  }
}

/** The back button, the live query field and its clear button. */
@Composable
private fun SearchAppBar(focusManager: FocusManager, onBack: () -> Unit, query: MutableState<String>, focusRequester: FocusRequester) {
  Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
    IconButton(onClick = onBack, content = SearchScreenSlots.backIcon)
    // The field is bound both ways to query, and every keystroke writes query.value. The IME
    // Search action only clears focus, which hides the cursor and keyboard. This bar starts no
    // search: results arrive only through the results state.
    BasicTextField(
      value = query.value,
      onValueChange = { query.value = it },
      singleLine = true,
      textStyle = MaterialTheme.typography.titleLarge.copy(color = textPrimary),
      keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
      keyboardActions = KeyboardActions(onSearch = { focusManager.clearFocus() }),
      cursorBrush = SolidColor(textPrimary),
      modifier = Modifier.weight(1f).focusRequester(focusRequester),
    )
    // The clear button appears for any non-empty query, whitespace included. Setting query to ""
    // removes the button on the next recomposition.
    if (query.value.isNotEmpty()) IconButton(onClick = { query.value = "" }, content = SearchScreenSlots.clearIcon)
  }
}
