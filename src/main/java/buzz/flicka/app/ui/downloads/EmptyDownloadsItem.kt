/*
 * Shows the empty state of the downloads list as a single lazy-list item. It stacks a circular
 * badge with a download icon, a bold title, a line about watching offline, and a filled button
 * that passes the Discover route to onNavigate. Sizes and gaps are fixed in dp, so the caller
 * supplies only the navigation callback.
 */
package buzz.flicka.app.ui.downloads

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DownloadForOffline
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import buzz.flicka.app.ui.navigation.Screen
import buzz.flicka.app.ui.theme.flickaCardBorder
import buzz.flicka.app.ui.theme.flickaRed
import buzz.flicka.app.ui.theme.flickaSurface
import buzz.flicka.app.ui.theme.textPrimary
import buzz.flicka.app.ui.theme.textSecondary

@Composable
internal fun LazyItemScope.EmptyDownloadsItem(onNavigate: (String) -> Unit) {
    // Content is centered horizontally and arranged from the top, with 40dp of padding above and
    // below the whole block.
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 40.dp, bottom = 40.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The clip comes before the background, so the fill is cut to a circle. The border takes
        // its own CircleShape because it is drawn separately from the clip.
        Box(
            modifier = Modifier
                .size(110.dp)
                .clip(CircleShape)
                .background(flickaSurface)
                .border(1.dp, flickaCardBorder, CircleShape),
            contentAlignment = Alignment.Center
        ) {
            // A null contentDescription makes accessibility services treat the icon as decoration,
            // leaving the title text to convey the state.
            Icon(
                Icons.Default.DownloadForOffline,
                contentDescription = null,
                modifier = Modifier.size(54.dp),
                tint = flickaRed
            )
        }
        Spacer(Modifier.height(20.dp))
        Text(
            text = "No Downloads Yet",
            style = MaterialTheme.typography.headlineSmall,
            color = textPrimary,
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.height(8.dp))
        // Centered alignment plus 16dp of side padding lets this long message wrap inside the
        // column instead of running to the edges.
        Text(
            text = "Movies and series you download will appear here so you can watch them without internet.",
            style = MaterialTheme.typography.bodyMedium,
            color = textSecondary,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(horizontal = 16.dp)
        )
        Spacer(Modifier.height(28.dp))
        // This targets the same route as DiscoverButtonItem, but it is a filled button in
        // flickaRed rather than an outlined one.
        Button(
            onClick = { onNavigate(Screen.Discover.route) },
            modifier = Modifier.fillMaxWidth().height(50.dp),
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.buttonColors(containerColor = flickaRed)
        ) { Text("Discover Trending Titles", fontWeight = FontWeight.SemiBold) }
    }
}
