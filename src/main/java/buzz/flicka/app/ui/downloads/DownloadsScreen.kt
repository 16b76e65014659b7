/*
 * Shows the downloads screen: it splits the DownloadRepository items into completed and
 * in-progress lists, measures device and app storage, loads the continue-watching list, and passes
 * all of it to DownloadsScreenPaddedContent inside a Scaffold with the bottom bar. Dialog flags
 * and the pending delete target live here as MutableState objects. The same objects are handed to
 * the content so it can open the dialogs, while this function reads them through delegates and
 * draws the settings and delete dialogs after the Scaffold. Confirming a delete calls
 * DownloadRepository.removeDownload and then clears both the flag and the target.
 */
package buzz.flicka.app.ui.downloads

import android.os.Environment
import android.os.StatFs
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import buzz.flicka.app.data.catalogue.CatalogueRepository
import buzz.flicka.app.data.download.DownloadRepository
import buzz.flicka.app.data.download.DownloadedMovie
import buzz.flicka.app.data.model.WatchProgressItem
import buzz.flicka.app.ui.navigation.FlickaBottomBar
import buzz.flicka.app.ui.navigation.Screen
import buzz.flicka.app.ui.theme.flickaDark
import buzz.flicka.app.ui.theme.flickaRed
import buzz.flicka.app.ui.theme.flickaSurface
import buzz.flicka.app.ui.theme.netflixRed
import buzz.flicka.app.ui.theme.textPrimary
import buzz.flicka.app.ui.theme.textSecondary
import java.util.Locale

/**
 * onNavigate is passed to both FlickaBottomBar and the padded content, so route changes from
 * either place go through one callback; onPlayDownloaded is only forwarded to the content.
 */
@Composable
fun DownloadsScreen(
    onPlayDownloaded: (String) -> Unit,
    onNavigate: (String) -> Unit
) {
    val context = LocalContext.current
    val rawItems = DownloadRepository.items
    // The two filters split rawItems on isCompleted, so each item lands in exactly one list; both
    // lists are rebuilt on every recomposition.
    val downloadedItems = rawItems.filter { it.isCompleted }
    val inProgressItems = rawItems.filter { !it.isCompleted }

    // Each dialog state is kept as a MutableState object and delegated with by, because the object
    // itself goes to DownloadsScreenPaddedContent, which writes it, and the local var reads the
    // same value.
    val showSettingsDialogState = remember { mutableStateOf(false) }
    var showDownloadSettingsDialog by showSettingsDialogState
    // These two flags are plain remember, not rememberSaveable, and their Switches below are
    // disabled, so they stay false while this screen is shown.
    var smartDownloadsEnabled by remember { mutableStateOf(false) }
    var wifiOnlyEnabled by remember { mutableStateOf(false) }
    val itemToDeleteState = remember { mutableStateOf<DownloadedMovie?>(null) }
    var itemToDelete by itemToDeleteState
    val showDeleteConfirmState = remember { mutableStateOf(false) }
    var showDeleteConfirmDialog by showDeleteConfirmState

    // Precompute storage stats dynamically
    val storageStats = remember(rawItems.size) {
        // Keyed on rawItems.size, so the figures are recomputed only when the item count changes.
        // Example: blockSize 4096 with 15,625,000 total and 3,000,000 available blocks gives
        // 64,000,000,000 total and 12,288,000,000 free bytes, formatted as "59.6" and "11.4" GB,
        // with usedProgress about 0.81.
        try {
            val stat = StatFs(Environment.getDataDirectory().path)
            val blockSize = stat.blockSizeLong
            val totalBlocks = stat.blockCountLong
            val availableBlocks = stat.availableBlocksLong
            val totalBytes = totalBlocks * blockSize
            val availableBytes = availableBlocks * blockSize
            val usedBytes = totalBytes - availableBytes

            // Locale.US keeps a dot as the decimal separator whatever the device locale.
            val totalGbStr = String.format(Locale.US, "%.1f", totalBytes.toDouble() / (1024 * 1024 * 1024))
            val freeGbStr = String.format(Locale.US, "%.1f", availableBytes.toDouble() / (1024 * 1024 * 1024))
            // The fraction is clamped to 0.01..0.99, so the bar is never shown fully empty or
            // fully full. A zero total falls back to 0.2, which also avoids dividing by zero.
            val usedProgress = if (totalBytes > 0) (usedBytes.toFloat() / totalBytes.toFloat()).coerceIn(0.01f, 0.99f) else 0.2f
            // The consumer must read the Triple in this order: free GB string, total GB string,
            // used fraction.
            Triple(freeGbStr, totalGbStr, usedProgress)
        } catch (e: Exception) {
            // Any exception from StatFs or the arithmetic yields this fixed triple, so the screen
            // still renders.
            Triple("12.4", "64.0", 0.65f)
        }
    }

    // Calculate used storage dynamically based on movie files, player cache, and simulated downloads
    val usedStorageMb = remember(rawItems.size, downloadedItems.size) {
        // Walks every file under filesDir and cacheDir, not only downloaded movies. It runs during
        // composition, and because the remember keys are the item and completed counts, it reruns
        // when items are added, removed or completed, not when a file grows.
        try {
            var realBytes: Long = 0
            context.filesDir?.walkTopDown()?.forEach { file ->
                if (file.isFile) realBytes += file.length()
            }
            context.cacheDir?.walkTopDown()?.forEach { file ->
                if (file.isFile) realBytes += file.length()
            }
            // Integer division truncates to whole MB; for example 5,500,000 bytes becomes 5.
            val realMb = (realBytes / (1024 * 1024)).toInt()
            val simulatedMb = downloadedItems.sumOf { it.fileSizeMb }
            // Reports the larger of the bytes measured on disk and the sum of fileSizeMb over
            // completed items. For example, realMb 40 and items summing to 700 give 700.
            maxOf(realMb, simulatedMb)
        } catch (e: Exception) {
            // If walking the directories throws, only the per-item sizes are counted.
            downloadedItems.sumOf { it.fileSizeMb }
        }
    }

    // remember keeps one CatalogueRepository for as long as this screen stays in composition
    // instead of creating one on each recomposition.
    val catalogueRepository = remember { CatalogueRepository() }
    val continueWatchingList = remember { mutableStateOf<List<WatchProgressItem>>(emptyList()) }

    // The Unit key runs this once per entry into composition. Until getContinueWatching returns,
    // the content sees an empty list; the result is written into the MutableState the content
    // observes.
    LaunchedEffect(Unit) {
        continueWatchingList.value = catalogueRepository.getContinueWatching()
    }

    Scaffold(
        bottomBar = {
            FlickaBottomBar(
                currentRoute = Screen.Downloads.route,
                onNavigate = onNavigate
            )
        },
        containerColor = flickaDark
    ) { paddingValues ->
        DownloadsScreenPaddedContent(
            padding = paddingValues,
            onNavigate = onNavigate,
            downloadedItems = downloadedItems,
            storageStats = storageStats,
            actualFlickaMb = usedStorageMb,
            inProgressItems = inProgressItems,
            onPlayDownloaded = onPlayDownloaded,
            context = context,
            showSettingsDialog = showSettingsDialogState,
            continueWatchingList = continueWatchingList,
            itemToDelete = itemToDeleteState,
            showDeleteConfirmDialog = showDeleteConfirmState
        )
    }

    // Download Options Settings Modal
    if (showDownloadSettingsDialog) {
        // Both dismissing and the Close button only clear the flag; the toggle values are not
        // reset.
        AlertDialog(
            onDismissRequest = { showDownloadSettingsDialog = false },
            confirmButton = {
                TextButton(onClick = { showDownloadSettingsDialog = false }) {
                    Text("Close", color = flickaRed, fontWeight = FontWeight.Bold)
                }
            },
            title = { Text("Download Settings", color = textPrimary, fontWeight = FontWeight.ExtraBold) },
            text = {
                Column {
                    // Smart Downloads Toggle
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text("Smart Downloads", color = textPrimary, style = MaterialTheme.typography.titleSmall)
                            Text("Unavailable until offline downloads are supported", color = textSecondary, style = MaterialTheme.typography.bodySmall)
                        }
                        // With enabled = false, the user cannot flip the switch, so
                        // onCheckedChange does not fire from taps and the shown value stays
                        // whatever smartDownloadsEnabled holds.
                        Switch(
                            checked = smartDownloadsEnabled,
                            onCheckedChange = { smartDownloadsEnabled = it },
                            enabled = false,
                            colors = SwitchDefaults.colors(
                                checkedThumbColor = flickaRed,
                                checkedTrackColor = flickaRed.copy(alpha = 0.3f)
                            )
                        )
                    }
                    Spacer(modifier = Modifier.height(12.dp))
                    // Wi-Fi Only Toggle
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text("Wi-Fi Only", color = textPrimary, style = MaterialTheme.typography.titleSmall)
                            Text("Unavailable until offline downloads are supported", color = textSecondary, style = MaterialTheme.typography.bodySmall)
                        }
                        Switch(
                            checked = wifiOnlyEnabled,
                            onCheckedChange = { wifiOnlyEnabled = it },
                            enabled = false,
                            colors = SwitchDefaults.colors(
                                checkedThumbColor = flickaRed,
                                checkedTrackColor = flickaRed.copy(alpha = 0.3f)
                            )
                        )
                    }
                    Spacer(modifier = Modifier.height(12.dp))
                    // Video download quality
                    Text("Video Download Quality", color = netflixRed, style = MaterialTheme.typography.labelMedium)
                    Spacer(modifier = Modifier.height(4.dp))
                    Text("Unavailable until offline downloads are supported", color = textSecondary, style = MaterialTheme.typography.bodySmall)
                }
            },
            containerColor = flickaSurface
        )
    }

    // Delete Confirmation Dialog
    if (showDeleteConfirmDialog && itemToDelete != null) {
        // The enclosing if guarantees a non-null item here. Copying it into target lets the button
        // lambdas and the message use this item even after itemToDelete is cleared.
        val target = itemToDelete!!
        // Only the Delete button calls removeDownload, with the item id and context. Outside
        // dismissal and Cancel just clear the flag and target, so the next delete request starts
        // from a null target.
        AlertDialog(
            onDismissRequest = {
                showDeleteConfirmDialog = false
                itemToDelete = null
            },
            confirmButton = {
                Button(
                    onClick = {
                        DownloadRepository.removeDownload(target.id, context)
                        showDeleteConfirmDialog = false
                        itemToDelete = null
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = netflixRed)
                ) {
                    Text("Delete", color = Color.White, fontWeight = FontWeight.Bold)
                }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        showDeleteConfirmDialog = false
                        itemToDelete = null
                    }
                ) {
                    // Cancel mirrors onDismissRequest exactly, so tapping outside and pressing
                    // Cancel leave the same state.
                    Text("Cancel", color = Color.Gray, fontWeight = FontWeight.SemiBold)
                }
            },
            title = { Text("Delete Download", color = Color.White, fontWeight = FontWeight.ExtraBold) },
            text = {
                Text(
                    "Are you sure you want to remove \"${target.title}\" from your device? You will need an internet connection to watch it again.",
                    color = textSecondary,
                    fontSize = 13.sp,
                    lineHeight = 18.sp
                )
            },
            containerColor = flickaSurface
        )
    }
}
