/*
 * Renders a radio list of the two download quality choices, "Standard" and "HD", for a settings
 * menu. The caller owns the state: downloadQuality holds the current choice, and showDownloadQMenu
 * controls whether the menu is shown. Picking a row or its radio button sets the new value in the
 * state, saves it through saveStr under SettingsKeys.DOWNLOAD_QUALITY on the given scope, and then
 * closes the menu.
 */
package buzz.flicka.app.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import buzz.flicka.app.ui.theme.FlickaGold
import buzz.flicka.app.ui.theme.TextPrimary
import kotlinx.coroutines.CoroutineScope

@Composable
fun DownloadQualityOptions(
    scope: CoroutineScope,
    dataStore: DataStore<Preferences>,
    downloadQuality: MutableState<String>,
    showDownloadQMenu: MutableState<Boolean>
) {
    Column {
        // A value is marked selected only if it equals downloadQuality exactly, so a stored string
        // other than these two leaves both buttons unselected.
        listOf("Standard", "HD").forEach { quality ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable {
                        downloadQuality.value = quality
                        saveStr(scope, dataStore, SettingsKeys.DOWNLOAD_QUALITY, quality)
                        showDownloadQMenu.value = false
                    }
                    .padding(vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The button's onClick repeats the row's three steps, so any change to how a
                // choice is applied must be made in both places.
                RadioButton(
                    selected = downloadQuality.value == quality,
                    onClick = {
                        downloadQuality.value = quality
                        saveStr(scope, dataStore, SettingsKeys.DOWNLOAD_QUALITY, quality)
                        showDownloadQMenu.value = false
                    },
                    colors = RadioButtonDefaults.colors(selectedColor = FlickaGold)
                )
                Spacer(modifier = Modifier.width(8.dp))
                Text(text = quality, color = TextPrimary)
            }
        }
    }
}
