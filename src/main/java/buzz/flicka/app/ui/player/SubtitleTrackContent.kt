/*
 * Builds a player settings panel in Compose with a fixed audio-track label followed by subtitle
 * choices. When the subtitle list is empty, only static text is shown. Otherwise each language
 * gets a clickable row with a radio button, followed by an "Off" row. Every choice writes the
 * shared selectedSubLang state and passes the player's current value to selectSubtitleTrack, so
 * the radio buttons reflect that state on recomposition.
 */
package buzz.flicka.app.ui.player

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.media3.exoplayer.ExoPlayer
import buzz.flicka.app.ui.theme.netflixRed
import buzz.flicka.app.ui.theme.textPrimary
import buzz.flicka.app.ui.theme.textSecondary

@Composable
internal fun SubtitleTrackContent(
    subtitleTracks: List<String>,
    selectedSubLang: MutableState<String?>,
    exoPlayer: MutableState<ExoPlayer?>
) {
    Column {
        // ── Audio Tracks Section ──────────────────────────────────────
        Text(text = "Audio Track", color = netflixRed, style = MaterialTheme.typography.labelMedium)
        Spacer(modifier = Modifier.height(6.dp))
        // The audio section is a single fixed line with no click handling, so it offers no choice.
        Text(text = "• Original DJ Street Commentary (Kenyan Dubbed)", color = textPrimary, style = MaterialTheme.typography.bodyMedium)
        Spacer(modifier = Modifier.height(14.dp))

        // ── Subtitle Tracks Section ───────────────────────────────────
        Text(text = "Subtitles", color = netflixRed, style = MaterialTheme.typography.labelMedium)
        Spacer(modifier = Modifier.height(6.dp))
        // With no tracks the panel shows plain text only, so neither selectedSubLang nor the
        // player can change from here.
        if (subtitleTracks.isEmpty()) {
            Text(text = "• English (Auto-generated)", color = textPrimary, style = MaterialTheme.typography.bodyMedium)
            Text(text = "• Off", color = textSecondary, style = MaterialTheme.typography.bodyMedium)
        } else {
            // A row and its radio button run the same two steps, so a tap anywhere on the row acts
            // like tapping the button.
            subtitleTracks.forEach { lang ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(onClick = { selectedSubLang.value = lang; selectSubtitleTrack(exoPlayer.value, lang) })
                        .padding(vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Selection is tested by string equality, so if the list held the same
                    // language twice, both rows would appear selected.
                    RadioButton(selected = selectedSubLang.value == lang, onClick = { selectedSubLang.value = lang; selectSubtitleTrack(exoPlayer.value, lang) }, colors = RadioButtonDefaults.colors(selectedColor = netflixRed))
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(text = "• $lang", color = textPrimary, style = MaterialTheme.typography.bodyMedium)
                }
            }
            // A null value means subtitles are off, and it is kept separate from every string
            // entry in subtitleTracks.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = { selectedSubLang.value = null; selectSubtitleTrack(exoPlayer.value, null) })
                    .padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The exoPlayer value is read at tap time and passed on even if it is null.
                RadioButton(selected = selectedSubLang.value == null, onClick = { selectedSubLang.value = null; selectSubtitleTrack(exoPlayer.value, null) }, colors = RadioButtonDefaults.colors(selectedColor = netflixRed))
                Spacer(modifier = Modifier.width(8.dp))
                Text(text = "• Off", color = textSecondary, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}
