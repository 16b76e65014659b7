package buzz.flicka.app.core.update

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import buzz.flicka.app.ui.theme.flickaCardBorder
import buzz.flicka.app.ui.theme.flickaSurface
import buzz.flicka.app.ui.theme.netflixRed
import buzz.flicka.app.ui.theme.textPrimary
import buzz.flicka.app.ui.theme.textSecondary
import java.io.File
import kotlinx.coroutines.launch

private const val TAG = "FlickaUpdate"
private const val WORKER_MANIFEST_URL = "https://manifest-service.example/api/app/update/manifest"

// ─── Update Dialog ─────────────────────────────────────────────────────────────

@Composable
fun AppUpdateDialog(updateInfo: AppUpdateInfo, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Not dismissable: back-press and outside-tap are blocked below.

    var isDownloading by remember { mutableStateOf(false) }
    var downloadProgress by remember { mutableIntStateOf(0) }
    // Holds the APK once it has been downloaded and verified.
    var apkDownloaded by remember { mutableStateOf<File?>(null) }
    var downloadError by remember { mutableStateOf<String?>(null) }

    // Clears the error and progress before launching, so a retry starts the bar at zero and the
    // button label goes back from "Retry" to "Update".
    fun startDownload() {
        isDownloading = true
        downloadError = null
        downloadProgress = 0
        scope.launch {
            // The callback's value is divided by 100 for the bar, so a progress of 45 fills 0.45
            // of it.
            val result = AppUpdateHelper.downloadAndVerifyApk(context, updateInfo) { progress ->
                downloadProgress = progress
            }
            // Cleared before the result is checked, so the button is enabled again after both
            // success and failure.
            isDownloading = false
            result.onSuccess { file ->
                apkDownloaded = file
                // Installation starts as soon as the download succeeds. The file is also kept, so
                // a later tap reinstalls it without downloading again.
                AppUpdateHelper.installApk(context, file, updateInfo)
            }.onFailure { err ->
                downloadError =
                    err.message ?: "Download failed. Please check your internet connection."
            }
        }
    }

    // Back-press, outside taps and onDismissRequest do nothing, so the only way out is through the
    // confirm button. That button is disabled while downloading, which stops a second download
    // from starting in parallel.
    AlertDialog(
        onDismissRequest = { /* non-dismissable */ },
        confirmButton = {
            TextButton(
                onClick = {
                    val file = apkDownloaded
                    if (file == null) startDownload()
                    else AppUpdateHelper.installApk(context, file, updateInfo)
                },
                enabled = !isDownloading,
            ) { Text(if (downloadError != null) "Retry" else "Update") }
        },
        dismissButton = {
            if (!isDownloading) {
                // Remembered, so the package lookup runs once while this branch stays composed. A
                // thrown exception or a null versionName shows as "?".
                val currentVersion = remember {
                    runCatching {
                        context.packageManager.getPackageInfo(context.packageName, 0).versionName
                    }.getOrNull()
                }
                Text(
                    text = "Installed v${currentVersion ?: "?"} → v${updateInfo.latestVersionName}",
                    color = textSecondary,
                    fontSize = 12.sp,
                )
            }
        },
        icon = {
            Icon(
                imageVector = when {
                    // An error takes precedence over a downloaded file, so a failed retry after a
                    // successful download shows Warning.
                    downloadError != null -> Icons.Filled.Warning
                    apkDownloaded != null -> Icons.Filled.CheckCircle
                    else -> Icons.Filled.Info
                },
                contentDescription = null,
                tint = if (downloadError != null) netflixRed else textPrimary,
            )
        },
        title = {
            Text(
                text = "Update Required (v${updateInfo.latestVersionName})",
                color = textPrimary,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    text = "A new version of Flicka is required to continue. Older versions are no longer supported. Please update to keep watching.",
                    color = textSecondary,
                    fontSize = 13.sp,
                )
                // Recomputed only when releaseNotes changes. Notes that are blank, or that contain
                // "pricing", "catalogue" or "fixing" in any letter case, are swapped for a fixed
                // bullet list; any other notes are shown trimmed.
                val displayNotes = remember(updateInfo.releaseNotes) {
                    val rawNotes = updateInfo.releaseNotes.trim()
                    val isGarbled = rawNotes.isBlank() ||
                        rawNotes.contains("pricing", true) ||
                        rawNotes.contains("catalogue", true) ||
                        rawNotes.contains("fixing", true)
                    if (isGarbled) {
                        "• Faster app performance and smoother streaming\n" +
                        "• Improved video playback & stability\n" +
                        "• Enhanced downloads experience"
                    } else rawNotes
                }
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(8.dp),
                    color = Color.Black.copy(alpha = 0.5f),
                    border = BorderStroke(1.dp, flickaCardBorder),
                ) {
                    Text(
                        text = displayNotes,
                        color = textSecondary,
                        fontSize = 12.sp,
                    )
                }
                // Visible only while downloading. After a failure the bar hides and the error box
                // below takes its place.
                AnimatedVisibility(visible = isDownloading) {
                    LinearProgressIndicator(
                        progress = { downloadProgress / 100f },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                // Shown whenever a download has failed; startDownload clears it on retry.
                if (downloadError != null) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(6.dp))
                            .background(netflixRed.copy(alpha = 0.12f))
                            .padding(horizontal = 10.dp, vertical = 8.dp),
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                    ) {
                        Text(
                            text = "Download interrupted. Please check your connection and tap Retry.",
                            color = netflixRed,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Medium,
                        )
                    }
                }
            }
        },
        containerColor = flickaSurface,
        properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false),
    )
}
