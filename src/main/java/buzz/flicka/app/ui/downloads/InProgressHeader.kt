/*
 * Draws the in-progress downloads heading: a bold title at the left and a short active and paused
 * count summary at the right, then a 12dp gap.
 */
package buzz.flicka.app.ui.downloads

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import buzz.flicka.app.data.download.DownloadedMovie
import buzz.flicka.app.ui.theme.TextPrimary
import buzz.flicka.app.ui.theme.TextSecondary

@Composable
internal fun InProgressHeader(
    inProgressItems: List<DownloadedMovie>,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    )
    {
        Text(
            text = "Downloads In Progress",
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
            color = TextPrimary
        )

        // The two counts are taken separately, so an item with neither flag set adds to neither
        // count.
        val activeCount = inProgressItems.count { it.isDownloading }
        val pausedCount = inProgressItems.count { it.isPaused }
        // With 2 items downloading and 1 paused, the label reads "2 active · 1 paused". With 3
        // downloading and none paused, it reads "3 active". In every other case only the paused
        // count is shown, so an empty list gives "0 paused".
        val label = when {
            activeCount > 0 && pausedCount > 0 -> "$activeCount active \u00B7 $pausedCount paused"
            activeCount > 0 -> "$activeCount active"
            else -> "$pausedCount paused"
        }
        Text(
            text = label,
            style = MaterialTheme.typography.bodySmall,
            color = TextSecondary
        )
    }
    Spacer(modifier = Modifier.height(12.dp))
}
