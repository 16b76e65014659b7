package buzz.flicka.app.ui.player

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import buzz.flicka.app.data.catalogue.CatalogueRepository
import kotlinx.coroutines.delay

/**
 * Polls the player for the shown position, duration, playing and buffering state, and saves the
 * watch progress through [trackWatchProgress] (deleted there once 95 % is reached).
 */
suspend fun updatePlaybackProgress(
    repository: CatalogueRepository,
    contentId: String,
    contentType: String,
    episodeId: String?,
    player: ExoPlayer?,
    setBuffering: (Boolean) -> Unit,
    setPosition: (Long) -> Unit,
    setDuration: (Long) -> Unit,
    setPlaying: (Boolean) -> Unit
) {
    if (player == null) return
    trackWatchProgress(
        repository, contentId, contentType, episodeId,
        exoPlayer = mutableStateOf(player),
        isSeeking = mutableStateOf(false),
        // Each poll writes the position, and refreshes the buffering flag with it.
        currentPositionMs = LongStateBridge(0L, {
            setPosition(it)
            setBuffering(player.playbackState == Player.STATE_BUFFERING)
        }),
        durationMs = LongStateBridge(0L, setDuration),
        isPlaying = StateBridge(player.isPlaying, setPlaying, read = { player.isPlaying })
    )
}

/** Applies the chosen speed to the player and the screen, and confirms it in a short toast. */
fun updatePlaybackSpeed(context: Context, player: ExoPlayer?, speed: Float, setPlaybackSpeed: (Float) -> Unit) {
    player?.setPlaybackSpeed(speed)
    setPlaybackSpeed(speed)
    Toast.makeText(context, "Playback speed ${speed}x", Toast.LENGTH_SHORT).show()
}

/** Prefers the text track in [language]; null turns the preference and the text tracks off. */
fun selectSubtitleTrack(player: ExoPlayer?, language: String?) {
    player?.apply {
        trackSelectionParameters = trackSelectionParameters.buildUpon().setPreferredTextLanguage(language)
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, language == null).build()
    }
}

/** Hides the controls after a while of playing, unless the controls are locked (side panel). */
suspend fun autoHideControlsEffect(
    controlsVisible: Boolean,
    isPlaying: Boolean,
    showSidePanel: Boolean,
    setControlsVisible: (Boolean) -> Unit
) = autoHideControls(
    StateBridge(controlsVisible, setControlsVisible),
    mutableStateOf(isPlaying),
    mutableStateOf(showSidePanel)
)

/** A tap shows or hides the controls; a double tap on the left or right half seeks 10 s. */
suspend fun PointerInputScope.handlePlayerTaps(
    playerProvider: () -> ExoPlayer?,
    positionProvider: () -> Long,
    durationProvider: () -> Long,
    sidePanelProvider: () -> Boolean,
    controlsProvider: () -> Boolean,
    setPosition: (Long) -> Unit,
    setControlsVisible: (Boolean) -> Unit
) = handleTapGestures(
    exoPlayer = StateBridge(playerProvider(), {}, playerProvider),
    currentPositionMs = LongStateBridge(positionProvider(), setPosition, positionProvider),
    durationMs = LongStateBridge(durationProvider(), {}, durationProvider),
    isLocked = StateBridge(sidePanelProvider(), {}, sidePanelProvider),
    controlsVisible = StateBridge(controlsProvider(), setControlsVisible, controlsProvider)
)

/**
 * Re-checks the plan every 25 s while a stream that the plan grants plays; when the plan has
 * lapsed, playback pauses and the unavailable dialog shows (once).
 */
suspend fun watchManagedCastPlayer(
    refreshManagedStatus: suspend () -> Boolean,
    playerReady: Boolean,
    getPlayer: () -> ExoPlayer?,
    showUnavailableDialog: (Boolean) -> Unit
) {
    if (!playerReady) return
    while (getPlayer() != null) {
        delay(25_000L)
        if (!refreshManagedStatus()) {
            getPlayer()?.pause()
            showUnavailableDialog(true)
            break
        }
    }
}
