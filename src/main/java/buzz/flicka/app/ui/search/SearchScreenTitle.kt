/*
 * Builds the grid heading from the search query and the language, genre and age-rating filters,
 * picking one wording by priority and falling back to a count of the results.
 */
package buzz.flicka.app.ui.search

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import buzz.flicka.app.data.model.MovieItem
import buzz.flicka.app.ui.theme.textPrimary

@Composable
internal fun LazyGridItemScope.SearchScreenTitle(
    query: MutableState<String>,
    selectedLanguage: MutableState<String>,
    selectedGenre: MutableState<String>,
    selectedAgeRating: MutableState<String>,
    results: MutableState<List<MovieItem>>,
) {
    // The checks run in order and the first match wins: a non-blank query outranks genre, genre
    // outranks language alone, and age rating counts only when the others are at their "All"
    // values; e.g. query "heat" with "All Languages" and genre "Drama" gives Popular Movies in
    // "heat", ignoring the genre.
    val title = if (query.value.isNotBlank() && selectedLanguage.value != "All Languages") {
        "\"${query.value}\" · ${selectedLanguage.value}"
    } else if (query.value.isNotBlank()) {
        "Popular Movies in \"${query.value}\""
    } else if (selectedGenre.value != "All Genres" && selectedLanguage.value != "All Languages") {
        "${selectedGenre.value} · ${selectedLanguage.value}"
    } else if (selectedGenre.value != "All Genres") {
        "Popular ${selectedGenre.value} Movies and Shows"
    } else if (selectedLanguage.value != "All Languages") {
        "${selectedLanguage.value} Content"
    } else if (selectedAgeRating.value != "All Ratings") {
        "Content rated ${selectedAgeRating.value}"
    } else {
        "Top Results (${results.value.size})"
    }
    Text(
        text = title,
        style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.Bold,
        color = textPrimary,
        modifier = Modifier.padding(bottom = 6.dp),
    )
}
