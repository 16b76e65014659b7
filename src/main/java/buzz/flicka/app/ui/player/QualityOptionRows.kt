/*
 * Draws the radio-button rows of a video quality picker and applies the chosen quality to an
 * ExoPlayer. The caller owns three MutableState holders, and this code both reads and writes them.
 * Picking a row stores its label in currentQuality, changes the player's video track override when
 * a player is present, then closes the dialog by setting showQualityDialog to false. "Auto" clears
 * any video override, and each listed track pins one track of one group. When no tracks are known,
 * three fixed rows change only the stored label.
 */
package buzz.flicka.app.ui.player

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.media3.common.C
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.exoplayer.ExoPlayer
import buzz.flicka.app.ui.theme.netflixRed
import buzz.flicka.app.ui.theme.textPrimary

/**
 * The holders are shared with the caller, so writes here are seen there. Reading currentQuality
 * inside Content lets Compose redraw the radio marks whenever the value changes.
 */
internal class QualityOptionRows(
    private val videoTracks: List<VideoTrackInfo>,
    private val currentQuality: MutableState<String>,
    private val exoPlayer: MutableState<ExoPlayer?>,
    private val showQualityDialog: MutableState<Boolean>,
) {
    @Composable
    fun Content() {
        // The Auto row always comes first. Below it come either one row per known track or the
        // three fixed rows, never both.
        Column {
            Row(
                                modifier =
                                    Modifier.fillMaxWidth()
                                        .clickable {
                                            // The literal "Auto" also drives the selected check
                                            // below. A track whose label were "Auto" would
                                            // therefore show as selected together with this row.
                                            currentQuality.value = "Auto"
                                            // With no player, only the label changes and the
                                            // dialog closes. buildUpon starts from the current
                                            // parameters, so audio and text settings are kept and
                                            // only the video override is removed.
                                            exoPlayer.value?.let { player ->
                                                player.trackSelectionParameters =
                                                    player.trackSelectionParameters
                                                        .buildUpon()
                                                        .clearOverridesOfType(C.TRACK_TYPE_VIDEO)
                                                        .build()
                                            }
                                            // The dialog is closed only after the label and the
                                            // player have been updated, so one tap does the whole
                                            // change.
                                            showQualityDialog.value = false
                                        }
                                        .padding(vertical = 12.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.Start,
                            ) {
                                // This onClick repeats the row's clickable action, so tapping the
                                // circle acts the same as tapping the row. Any change to one of
                                // the two lambdas must be made to the other as well.
                                RadioButton(
                                    selected = currentQuality.value == "Auto",
                                    onClick = {
                                        currentQuality.value = "Auto"
                                        exoPlayer.value?.let { player ->
                                            player.trackSelectionParameters =
                                                player.trackSelectionParameters
                                                    .buildUpon()
                                                    .clearOverridesOfType(C.TRACK_TYPE_VIDEO)
                                                    .build()
                                        }
                                        showQualityDialog.value = false
                                    },
                                    colors =
                                        RadioButtonDefaults.colors(selectedColor = netflixRed),
                                )
                                // Leaves an 8 dp gap between the circle and its label.
                                Spacer(modifier = Modifier.width(8.dp))
                                Text(
                                    text = "Auto",
                                    style = MaterialTheme.typography.bodyMedium,
                                    color = textPrimary,
                                )
                            }

                            // The list decides which kind of rows is shown. An empty list falls
                            // through to the fixed labels, which do not touch the player.
                            if (videoTracks.isNotEmpty()) {
                                videoTracks.forEach { trackInfo ->
                                    Row(
                                        modifier =
                                            Modifier.fillMaxWidth()
                                                .clickable {
                                                    // The selected mark is found by comparing labels, so
                                                    // two tracks with the same label would both look
                                                    // selected.
                                                    currentQuality.value = trackInfo.label
                                                    // groupIndex and trackIndex must point into the
                                                    // player's current track groups. For example,
                                                    // groupIndex 1 and trackIndex 2 pin the third format
                                                    // of the second group. If the tracks changed after
                                                    // the list was built, the index can reach another
                                                    // group, or a position past the end of the list,
                                                    // which makes the get call throw.
                                                    exoPlayer.value?.let { player ->
                                                        val mappedGroup = player.currentTracks.groups[trackInfo.groupIndex]
                                                        // setOverrideForType replaces any override already
                                                        // held for the video type, so only one pinned
                                                        // quality is active at a time.
                                                        player.trackSelectionParameters =
                                                            player.trackSelectionParameters
                                                                .buildUpon()
                                                                .setOverrideForType(
                                                                    TrackSelectionOverride(
                                                                        mappedGroup.mediaTrackGroup,
                                                                        trackInfo.trackIndex,
                                                                    ),
                                                                )
                                                                .build()
                                                    }
                                                    // Closing last matches the Auto row, so every choice
                                                    // ends the same way.
                                                    showQualityDialog.value = false
                                                }
                                                .padding(vertical = 12.dp),
                                        verticalAlignment = Alignment.CenterVertically,
                                        horizontalArrangement = Arrangement.Start,
                                    ) {
                                        // Same action as the row's clickable, kept in step for the
                                        // same reason as the Auto radio button.
                                        RadioButton(
                                            selected = currentQuality.value == trackInfo.label,
                                            onClick = {
                                                currentQuality.value = trackInfo.label
                                                exoPlayer.value?.let { player ->
                                                    val mappedGroup = player.currentTracks.groups[trackInfo.groupIndex]
                                                    player.trackSelectionParameters =
                                                        player.trackSelectionParameters
                                                            .buildUpon()
                                                            .setOverrideForType(
                                                                TrackSelectionOverride(
                                                                    mappedGroup.mediaTrackGroup,
                                                                    trackInfo.trackIndex,
                                                                ),
                                                            )
                                                            .build()
                                                }
                                                showQualityDialog.value = false
                                            },
                                            colors =
                                                RadioButtonDefaults.colors(selectedColor = netflixRed),
                                        )
                                        // Same 8 dp gap as the Auto row, so the labels line up.
                                        Spacer(modifier = Modifier.width(8.dp))
                                        // The label shown is the same string that is stored and
                                        // compared.
                                        Text(
                                            text = trackInfo.label,
                                            style = MaterialTheme.typography.bodyMedium,
                                            color = textPrimary,
                                        )
                                    }
                                }
                            } else {
                                // No known video tracks: offer fixed labels that only change the shown quality
                                listOf("1080p Ultra HD", "720p High Def", "480p Mobile Data Saver").forEach { option ->
                                    val optionName = option.substringBefore(" ")
                                    // These rows set no track override, so the player keeps
                                    // whatever selection it already had.
                                    Row(
                                        modifier =
                                            Modifier.fillMaxWidth()
                                                .clickable {
                                                    // substringBefore keeps the text up to the first
                                                    // space. "1080p Ultra HD" becomes "1080p", so the
                                                    // state holds the short name while the row shows the
                                                    // full string.
                                                    currentQuality.value = optionName
                                                    showQualityDialog.value = false
                                                }
                                                .padding(vertical = 12.dp),
                                        verticalAlignment = Alignment.CenterVertically,
                                        horizontalArrangement = Arrangement.Start,
                                    ) {
                                        // The selected check compares against the short name, so
                                        // it matches what the row stored.
                                        RadioButton(
                                            selected = currentQuality.value == optionName,
                                            onClick = {
                                                currentQuality.value = optionName
                                                showQualityDialog.value = false
                                            },
                                            colors =
                                                RadioButtonDefaults.colors(selectedColor = netflixRed),
                                        )
                                        Spacer(modifier = Modifier.width(8.dp))
                                        // The full option text is shown here even though only its
                                        // first word is saved.
                                        Text(
                                            text = option,
                                            style = MaterialTheme.typography.bodyMedium,
                                            color = textPrimary,
                                        )
                                    }
                                }
                            }
        }
    }
}
