package buzz.flicka.app.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun SettingsGroupItem(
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
    SettingsGroup {
        // The arguments are positional and several share a type. Reordering either parameter list
        // still compiles, but it silently swaps which setting each row edits.
        SettingsGroupContent(
            scope,
            store,
            videoQuality,
            showVideoQualityMenu,
            autoPlay,
            downloadQuality,
            showDownloadQMenu,
            wifiOnly,
            showCellularDialog,
        )
    }
}
