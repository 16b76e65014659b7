/*
 * Draws the top of the downloads screen from values the caller computes: a title row whose
 * settings button only sets showSettingsDialog, then a storage card. The card shows storageStats
 * and actualFlickaMb as given, and its counts are the sizes of the two lists. The composable emits
 * its children with no container, so the caller must place it in a Column.
 */
package buzz.flicka.app.ui.downloads

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import buzz.flicka.app.data.download.DownloadedMovie
import buzz.flicka.app.ui.theme.TextPrimary
import buzz.flicka.app.ui.theme.TextSecondary
import buzz.flicka.app.ui.theme.flickaCardBorder
import buzz.flicka.app.ui.theme.flickaRed
import buzz.flicka.app.ui.theme.flickaSurface

/**
 * Title with the settings button, then the storage card: the device's used share, what Flicka
 * takes and the free space (storageStats holds free GB, total GB and the used fraction).
 */
@Composable
internal fun DownloadsHeader(
    onNavigate: (String) -> Unit,
    showSettingsDialog: MutableState<Boolean>,
    downloadedItems: List<DownloadedMovie>,
    actualFlickaMb: Int,
    inProgressItems: List<DownloadedMovie>,
    storageStats: Triple<String, String, Float>,
) {
    // SpaceBetween pushes the title to the start and the settings button to the end.
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 16.dp, bottom = 12.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text("Downloads", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold, color = TextPrimary)
        // This only sets the flag; the owner of showSettingsDialog decides what it shows and when
        // the flag is reset.
        IconButton(onClick = { showSettingsDialog.value = true }) {
            Icon(Icons.Default.Settings, contentDescription = "Download Settings", tint = TextPrimary)
        }
    }
    Column(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(flickaSurface).padding(16.dp)
    ) {
        Text("Storage Used", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold, color = TextPrimary)
        Spacer(Modifier.height(8.dp))
        // The bar reads the used fraction from storageStats.third: 0.62 fills about 62% of the
        // track.
        LinearProgressIndicator(
            progress = { storageStats.third },
            modifier = Modifier.fillMaxWidth(),
            color = flickaRed,
            trackColor = flickaCardBorder
        )
        Spacer(Modifier.height(8.dp))
        // With actualFlickaMb at 350 and storageStats of ("12.4", "64", 0.8), this reads "Flicka:
        // 350 MB · 12.4 GB free of 64 GB". The GB values arrive already formatted as strings.
        Text(
            "Flicka: $actualFlickaMb MB \u00B7 ${storageStats.first} GB free of ${storageStats.second} GB",
            style = MaterialTheme.typography.bodySmall, color = TextSecondary
        )
        // Three finished downloads and one running download give "3 downloaded · 1 in progress";
        // empty lists show zeros.
        Text(
            "${downloadedItems.size} downloaded \u00B7 ${inProgressItems.size} in progress",
            style = MaterialTheme.typography.bodySmall, color = TextSecondary
        )
    }
    // Leaves 20dp before whatever the caller places next.
    Spacer(Modifier.height(20.dp))
}
