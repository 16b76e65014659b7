/*
 * Lays out the playback and download rows. Both switches update their state and save at once
 * through saveBool, the same way the notification switches do. The quality and cellular rows only
 * raise caller-owned flags that open a menu or dialog drawn elsewhere. These rows display
 * videoQuality and downloadQuality, but nothing here stores a chosen quality string.
 */
package buzz.flicka.app.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Hd
import androidx.compose.material.icons.filled.NetworkCell
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun VideoDownloadsGroupContent(
    scope: CoroutineScope,
    store: DataStore<Preferences>,
    videoQuality: MutableState<String>,
    showVideoQualityMenu: MutableState<Boolean>,
    autoPlay: MutableState<Boolean>,
    downloadQuality: MutableState<String>,
    showDownloadQMenu: MutableState<Boolean>,
    wifiOnly: MutableState<Boolean>,
    showCellularDialog: MutableState<Boolean>,
) {
    // The trailing lambda is the row's click handler; it only opens the video quality menu.
    SettingsNavRow(
        icon  = Icons.Default.Hd,
        title = "Video Quality",
        value = videoQuality.value,
    ) { showVideoQualityMenu.value = true }
    SettingsDivider()
    SettingsSwitchRow(Icons.Default.SkipNext, "Auto-play Next Episode", autoPlay.value) {
        autoPlay.value = it
        saveBool(scope, store, SettingsKeys.AUTO_PLAY, it)
    }
    SettingsDivider()
    SettingsNavRow(
        icon  = Icons.Default.Download,
        title = "Download Quality",
        value = downloadQuality.value,
    ) { showDownloadQMenu.value = true }
    SettingsDivider()
    SettingsSwitchRow(Icons.Default.Wifi, "Download over WiFi only", wifiOnly.value) {
        wifiOnly.value = it
        saveBool(scope, store, SettingsKeys.WIFI_ONLY_DOWNLOAD, it)
    }
    SettingsDivider()
    // The value shown here comes from videoQuality, not from a separate cellular setting. A stored
    // "Auto" is shown as "Automatic", and any other quality string is shown unchanged.
    SettingsNavRow(
        icon  = Icons.Default.NetworkCell,
        title = "Cellular Data Usage",
        value = videoQuality.value.let { if (it == "Auto") "Automatic" else it },
    ) { showCellularDialog.value = true }
}
