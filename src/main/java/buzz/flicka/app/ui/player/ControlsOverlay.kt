/*
 * Draws the player controls over a dimmed video and turns taps into player calls or callbacks to
 * the screen. Only the shown speed, the speed menu's open flag and the scrubbing flag live here;
 * position, duration, buffering, quality and fullscreen state arrive as parameters. During a seek
 * drag, the progress goes up through onScrubProgressChange and comes back as scrubProgress, which
 * the release handler turns into a seek. The speed menu reports a choice through onSpeedChange,
 * and the label changes only when that callback's setter runs.
 */
package buzz.flicka.app.ui.player

import android.content.Context
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ClosedCaption
import androidx.compose.material.icons.filled.Forward10
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.material.icons.filled.Hd
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Replay10
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.exoplayer.ExoPlayer
import buzz.flicka.app.ui.theme.netflixRed

/**
 * Fixed menu choices. Kotlin prints floats with a decimal, so 1f is labelled "1.0x" and 0.5f is
 * labelled "0.5x".
 */
private val playbackSpeeds = listOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f)

/**
 * The player's own controls over the video: back and title on top, rewind, play or pause and
 * forward in the middle, the seek bar and the lock, subtitle, quality, speed and fullscreen
 * buttons at the bottom.
 */
@Composable
fun AnimatedVisibilityScope.controlsOverlay(
    onBack: () -> Unit,
    player: ExoPlayer?,
    title: String,
    metaLine: String,
    context: Context,
    playbackSpeed: Float,
    onSpeedChange: (Context, ExoPlayer?, Float, (Float) -> Unit) -> Unit,
    onShowSubtitleDialog: (Boolean) -> Unit,
    positionMs: Long,
    isPlaying: Boolean,
    durationMs: Long,
    isBuffering: Boolean,
    scrubProgress: Float,
    onScrubProgressChange: (Float) -> Unit,
    selectedQuality: String,
    onShowQualityDialog: (Boolean) -> Unit,
    onShowSidePanel: (Boolean) -> Unit,
    isFullscreen: Boolean,
    onToggleFullscreen: (Boolean) -> Unit
) {
    // The shown speed starts from the player's own, since this overlay leaves composition
    // whenever the controls hide.
    var speed by remember(player) { mutableFloatStateOf(player?.playbackParameters?.speed ?: playbackSpeed) }
    // Local to this overlay; nothing outside reads whether the menu is open.
    var showSpeedMenu by remember { mutableStateOf(false) }
    // Decides whether the slider shows the drag value or the playback position.
    var isScrubbing by remember { mutableStateOf(false) }

    // The 45 % black layer dims the video under the white controls.
    Box(modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.45f))) {
        Row(
            modifier = Modifier.align(Alignment.TopStart).statusBarsPadding().padding(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = Color.White)
            }
            Column {
                Text(title, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Text(metaLine, color = Color.White.copy(alpha = 0.7f), fontSize = 12.sp)
            }
        }

        Row(
            modifier = Modifier.align(Alignment.Center),
            horizontalArrangement = Arrangement.spacedBy(32.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Reads the player's live position rather than positionMs and clamps at zero, so 4 000
            // ms seeks to 0. With a null player, nothing happens.
            IconButton(onClick = { player?.seekTo((player.currentPosition - 10_000L).coerceAtLeast(0L)) }) {
                Icon(Icons.Filled.Replay10, contentDescription = "Rewind 10 seconds", tint = Color.White)
            }
            // While buffering, a spinner takes the play or pause button's place, so playback
            // cannot be toggled then.
            if (isBuffering) {
                CircularProgressIndicator(color = netflixRed, modifier = Modifier.size(48.dp))
            } else {
                // The toggle follows the isPlaying parameter, not the player's own state.
                IconButton(
                    onClick = { if (isPlaying) player?.pause() else player?.play() },
                    modifier = Modifier.size(64.dp)
                ) {
                    Icon(
                        if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                        contentDescription = if (isPlaying) "Pause" else "Play",
                        tint = Color.White,
                        modifier = Modifier.size(48.dp)
                    )
                }
            }
            // Clamps at durationMs, so at 95 000 of 100 000 ms the seek lands on 100 000.
            IconButton(onClick = { player?.seekTo((player.currentPosition + 10_000L).coerceAtMost(durationMs)) }) {
                Icon(Icons.Filled.Forward10, contentDescription = "Forward 10 seconds", tint = Color.White)
            }
        }

        Column(modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(16.dp)) {
            // The slider takes the width left between the two time labels. Its position is
            // positionMs / durationMs, so 30 000 of 120 000 gives 0.25, and a zero duration gives
            // 0 without dividing. Releasing at 0.25 seeks to 0.25 × 120 000 = 30 000 ms.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Shows positionMs even while dragging, not the drag target.
                Text(formatDuration(positionMs), color = Color.White, fontSize = 12.sp)
                // While dragging, the bar shows the drag; on release the player seeks there.
                Slider(
                    value = if (isScrubbing) scrubProgress
                        else if (durationMs > 0) (positionMs.toFloat() / durationMs).coerceIn(0f, 1f) else 0f,
                    onValueChange = {
                        isScrubbing = true
                        onScrubProgressChange(it)
                    },
                    onValueChangeFinished = {
                        player?.seekTo((scrubProgress * durationMs).toLong())
                        isScrubbing = false
                    },
                    colors = SliderDefaults.colors(thumbColor = netflixRed, activeTrackColor = netflixRed),
                    modifier = Modifier.weight(1f).padding(horizontal = 8.dp)
                )
                Text(formatDuration(durationMs), color = Color.White, fontSize = 12.sp)
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly
            ) {
                // Only raises the side-panel flag; the screen does the locking.
                PlayerActionButton(Icons.Filled.Lock, "Lock") { onShowSidePanel(true) }
                // The subtitle and quality buttons also just ask the screen to open their dialogs.
                PlayerActionButton(Icons.Filled.ClosedCaption, "Subtitles") { onShowSubtitleDialog(true) }
                // The label is whatever quality string the screen passes in.
                PlayerActionButton(Icons.Filled.Hd, selectedQuality) { onShowQualityDialog(true) }
                // The Box anchors the dropdown to the speed button.
                Box {
                    PlayerActionButton(Icons.Filled.Speed, "${speed}x") { showSpeedMenu = true }
                    DropdownMenu(expanded = showSpeedMenu, onDismissRequest = { showSpeedMenu = false }) {
                        // Picking an option closes the menu first, then hands context, player and
                        // option to onSpeedChange together with a setter for the shown speed.
                        playbackSpeeds.forEach { option ->
                            DropdownMenuItem(
                                text = { Text("${option}x") },
                                onClick = {
                                    showSpeedMenu = false
                                    onSpeedChange(context, player, option) { speed = it }
                                }
                            )
                        }
                    }
                }
                // Passes the wanted state, the opposite of the current one, up to the screen.
                PlayerActionButton(
                    if (isFullscreen) Icons.Filled.FullscreenExit else Icons.Filled.Fullscreen,
                    if (isFullscreen) "Exit Fullscreen" else "Fullscreen"
                ) { onToggleFullscreen(!isFullscreen) }
            }
        }
    }
}

/** While the controls are locked, only the unlock button shows; it unlocks them. */
@Composable
fun AnimatedVisibilityScope.sidePanelContent(showSidePanel: Boolean, onToggle: () -> Unit) {
    // No read function is given, so the bridge reads back its last written value, starting from
    // showSidePanel. Writing false calls onToggle, and writing true has no effect beyond storing
    // it.
    UnlockButton(StateBridge(showSidePanel, { if (!it) onToggle() }))
}
