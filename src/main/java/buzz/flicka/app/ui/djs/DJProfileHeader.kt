/*
 * Three stateless pieces of the DJ profile screen: the header, a row of filter chips and an
 * empty-list message. The caller passes the DJ, the chosen filter and the callbacks. A chip tap
 * only reports its label through onFilterSelected, so the highlight moves only when the caller
 * passes the new selectedFilter back in.
 */
package buzz.flicka.app.ui.djs

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import buzz.flicka.app.data.model.DJItem
import buzz.flicka.app.ui.theme.flickaCard
import buzz.flicka.app.ui.theme.flickaCardBorder
import buzz.flicka.app.ui.theme.flickaRed
import buzz.flicka.app.ui.theme.textPrimary
import buzz.flicka.app.ui.theme.textSecondary
import buzz.flicka.app.ui.theme.textTertiary
import coil.compose.AsyncImage

/** The profile's top: back, the DJ's picture, name and tagline (blank while the DJ is null). */
@Composable
internal fun DJProfileHeader(dj: DJItem?, onBack: () -> Unit) {
    Column(Modifier.fillMaxWidth().statusBarsPadding(), horizontalAlignment = Alignment.CenterHorizontally) {
        // Alignment.Start overrides the column's centring for this one child, which puts the back
        // button at the leading edge.
        IconButton(onClick = onBack, modifier = Modifier.align(Alignment.Start)) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = textPrimary)
        }
        // clip comes before background, so the flickaCard fill is circular. With a null DJ the
        // model is null and only that filled circle shows.
        AsyncImage(
            model = dj?.avatar,
            contentDescription = dj?.name,
            contentScale = ContentScale.Crop,
            modifier = Modifier.size(96.dp).clip(CircleShape).background(flickaCard)
        )
        Spacer(Modifier.height(10.dp))
        // orEmpty turns a null DJ or a null name into empty text, so the line is still laid out
        // while the DJ is loading.
        Text(dj?.name.orEmpty(), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Black, color = textPrimary)
        Text(
            dj?.tagline.orEmpty(),
            style = MaterialTheme.typography.bodySmall,
            color = textSecondary,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(horizontal = 20.dp)
        )
    }
}

/** One chip per filter; the selected one is filled. */
@Composable
internal fun FilterChips(filters: List<String>, selectedFilter: String, onFilterSelected: (String) -> Unit) {
    LazyRow(
        contentPadding = PaddingValues(horizontal = 20.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // No key is given, so chips are tracked by position. If filters holds the same label
        // twice, both are drawn as selected.
        items(filters) { filter ->
            val selected = filter == selectedFilter
            // Order matters here. clip before background rounds the fill, clickable after them
            // keeps the ripple inside the rounded shape, and padding last puts the spacing inside
            // the touch area.
            Box(
                Modifier
                    .clip(RoundedCornerShape(16.dp))
                    .background(if (selected) flickaRed else flickaCard)
                    .border(1.dp, if (selected) flickaRed else flickaCardBorder, RoundedCornerShape(16.dp))
                    .clickable { onFilterSelected(filter) }
                    .padding(horizontal = 14.dp, vertical = 6.dp)
            ) {
                // A selected chip uses textPrimary on flickaRed; the others use textSecondary on
                // flickaCard.
                Text(filter, style = MaterialTheme.typography.labelMedium, color = if (selected) textPrimary else textSecondary)
            }
        }
    }
}

/**
 * A full-width, centred message for an empty list, padded 32dp on every side.
 */
@Composable
internal fun NoMoviesMessage() {
    Text(
        "No movies yet",
        style = MaterialTheme.typography.bodyMedium,
        color = textTertiary,
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth().padding(32.dp)
    )
}
