/*
 * Shows the video-quality setting as a switch for automatic choice plus four radio options, all
 * reading and writing the caller's shared videoQuality state. Every change sets that state, then
 * passes the same string to saveStr with the given scope, DataStore and SettingsKeys.VIDEO_QUALITY
 * key. The value "Auto" shapes the whole layout: it turns the switch on, disables the radios and
 * greys out their labels.
 */
package buzz.flicka.app.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SettingsSuggest
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import buzz.flicka.app.ui.theme.netflixRed
import buzz.flicka.app.ui.theme.textPrimary
import buzz.flicka.app.ui.theme.textSecondary
import buzz.flicka.app.ui.theme.textTertiary
import kotlinx.coroutines.CoroutineScope

/**
 * The scope and dataStore are only handed through to saveStr, while videoQuality is read during
 * composition and written by the handlers, so each change here recomposes this content.
 */
internal class SettingsQualityContent(
    private val scope: CoroutineScope,
    private val dataStore: DataStore<Preferences>,
    private val videoQuality: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        Column {
            Text(
                "Choose how mobile data is used for downloads and playback.",
                color = textSecondary,
                fontSize = 13.sp,
                lineHeight = 18.sp,
            )
            Spacer(Modifier.height(14.dp))
            // The switch is on only when the stored value is exactly "Auto". Turning it off writes
            // "Save Data", the low-data option listed below.
            SettingsSwitchRow(
                Icons.Default.SettingsSuggest,
                "Set Automatically",
                videoQuality.value == "Auto",
            ) { enabled ->
                val next = if (enabled) "Auto" else "Save Data"
                // Example: with "Standard" stored, switching on writes "Auto", and switching off
                // again writes "Save Data", not "Standard", because the earlier manual pick is not
                // kept anywhere.
                videoQuality.value = next
                saveStr(scope, dataStore, SettingsKeys.VIDEO_QUALITY, next)
            }
            Spacer(Modifier.height(8.dp))

            // The first string of each pair is both the stored value and the visible label, and
            // the second is only a hint. A stored value must equal a label exactly for its radio
            // to show as selected.
            val options = listOf(
                "Off (Wi-Fi only)" to "Stream & download on Wi-Fi only",
                "Save Data" to "Watch about 4 hours per GB (Low)",
                "Standard" to "Balanced data usage (Medium)",
                "Maximum Quality" to "Best video (High data usage)",
            )
            // Manual options are disabled while the quality is chosen automatically
            options.forEach { (option, description) ->
                val onSelect = {
                    videoQuality.value = option
                    saveStr(scope, dataStore, SettingsKeys.VIDEO_QUALITY, option)
                }
                // The whole row and the radio button share onSelect and the same enabled check, so
                // tapping the text or the button has the same effect.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(enabled = videoQuality.value != "Auto") { onSelect() }
                        .padding(vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // No option equals "Auto", so none is selected while the setting is automatic.
                    // A stored value that is neither "Auto" nor in this list also leaves every
                    // radio unselected, but enabled.
                    RadioButton(
                        selected = videoQuality.value == option,
                        onClick = onSelect,
                        enabled = videoQuality.value != "Auto",
                        colors = RadioButtonDefaults.colors(
                            selectedColor = netflixRed,
                            unselectedColor = textTertiary,
                        ),
                    )
                    Spacer(Modifier.width(8.dp))
                    Column {
                        // The label turns tertiary while "Auto" is set, to match the disabled
                        // radio, but the description below is tertiary in every state.
                        Text(
                            option,
                            color = if (videoQuality.value != "Auto") textPrimary else textTertiary,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        Text(
                            description,
                            color = textTertiary,
                            fontSize = 11.sp,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        }
    }
}
