/*
 * Draws a radio list of four fixed video quality choices. Picking one sets the shared videoQuality
 * state, persists it through saveStr and hides the menu by clearing showVideoQualityMenu. The
 * caller owns both MutableState values, so the list and the enclosing screen recompose from them.
 */
package buzz.flicka.app.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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

import buzz.flicka.app.ui.theme.flickaGold
import buzz.flicka.app.ui.theme.textPrimary

import kotlinx.coroutines.CoroutineScope

// Lists the video quality options; picking one stores it and closes the menu.
@Composable
internal fun VideoQualityMenu(
  scope: CoroutineScope,
  dataStore: DataStore<Preferences>,
  videoQuality: MutableState<String>,
  showVideoQualityMenu: MutableState<Boolean>,
) {
  Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
    // Each string is both the label and the stored value, so a saved value missing from this list
    // leaves no button selected.
    for (quality in listOf("Auto", "480p", "720p", "1080p")) {
      // The row and its radio button share this lambda, so both tap targets act alike. The state
      // changes before the save is launched, so the UI does not wait on storage.
      val onClick = {
        videoQuality.value = quality
        saveStr(scope, dataStore, SettingsKeys.VIDEO_QUALITY, quality)
        showVideoQualityMenu.value = false
      }
      Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        RadioButton(
          selected = videoQuality.value == quality,
          onClick = onClick,
          colors = RadioButtonDefaults.colors(selectedColor = flickaGold),
        )
        Spacer(Modifier.width(8.dp))
        Text(text = quality, color = textPrimary)
      }
    }
  }
}
