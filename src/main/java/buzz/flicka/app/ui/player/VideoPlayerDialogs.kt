/*
 * Supplies the titles, texts and buttons of the player's dialogs (video quality, audio and
 * subtitles, lapsed plan, locked next episode), plus setters for show flags the caller owns.
 * Buttons receive callbacks and a show-flag setter from the caller; the lapsed-plan and
 * next-episode buttons first hide their dialog through that setter, then run their callback. The
 * two close buttons share label lambdas from PlayerDialogLabels. subtitleOptions turns a choice
 * into onSelectNone or onSelectLanguage through a StateBridge and passes no player, so the screen
 * applies the track itself.
 */
package buzz.flicka.app.ui.player

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.media3.exoplayer.ExoPlayer
import buzz.flicka.app.data.model.EpisodeItem
import buzz.flicka.app.ui.theme.netflixRed
import buzz.flicka.app.ui.theme.textPrimary
import buzz.flicka.app.ui.theme.textSecondary

/** Button labels of the player's dialogs, allocated once. */
internal object PlayerDialogLabels {
    /** Closes the quality dialog. */
    val qualityClose: @Composable RowScope.() -> Unit = { Text("Close", color = netflixRed) }

    /** Closes the audio and subtitles dialog. */
    val subtitleDone: @Composable RowScope.() -> Unit = { Text("Done", color = netflixRed) }
}

/**
 * Writes straight into the caller's MutableState; QualityDialogCloseButton calls it with false to
 * close the dialog.
 */
internal fun setQualityDialogShown(showQualityDialog: MutableState<Boolean>, show: Boolean) {
    showQualityDialog.value = show
}

/**
 * Same pattern for the audio dialog's flag.
 */
internal fun setAudioDialogShown(showAudioDialog: MutableState<Boolean>, show: Boolean) {
    showAudioDialog.value = show
}

// ── Quality dialog ──

@Composable
internal fun qualityDialogTitle() = Text("Video Quality", color = textPrimary, fontWeight = FontWeight.Bold)

/**
 * Shares its label lambda with QualityDialogCloseButton, so both close buttons look alike; here
 * the closing is left entirely to onDismiss.
 */
@Composable
internal fun qualityConfirmButton(onDismiss: () -> Unit) = TextButton(onClick = onDismiss, content = PlayerDialogLabels.qualityClose)

// ── Audio and subtitles dialog ──

@Composable
internal fun subtitleDialogTitle() = Text("Audio & Subtitles", color = textPrimary, fontWeight = FontWeight.Bold)

/**
 * Same shape as the quality confirm button, with the Done label instead.
 */
@Composable
internal fun subtitleConfirmButton(onDismiss: () -> Unit) = TextButton(onClick = onDismiss, content = PlayerDialogLabels.subtitleDone)

/** The audio line and the subtitle choices; a choice is handed to the screen, which applies it. */
@Composable
internal fun subtitleOptions(
    subtitleLanguages: List<String>,
    selectedSubtitle: String?,
    onSelectNone: () -> Unit,
    onSelectLanguage: (String) -> Unit
) = SubtitleTrackContent(
    subtitleTracks = subtitleLanguages,
    selectedSubLang = StateBridge(selectedSubtitle, { if (it == null) onSelectNone() else onSelectLanguage(it) }),
    exoPlayer = mutableStateOf(null)
)

// ── Playback unavailable (the plan has lapsed) ──

@Composable
internal fun errorDialogTitle() = Text("Playback Unavailable", color = textPrimary, fontWeight = FontWeight.Bold)

@Composable
internal fun errorDialogText() =
    Text("Your streaming plan is no longer active. Renew a pass to keep watching.", color = textSecondary)

/**
 * The dialog is hidden and the player paused before onUpsell runs, so playback stays stopped while
 * passes are shown; a null player skips only the pause.
 */
@Composable
internal fun errorConfirmButton(onUpsell: () -> Unit, setShowDialog: (Boolean) -> Unit, player: ExoPlayer?) =
    TextButton(onClick = {
        setShowDialog(false)
        player?.pause()
        onUpsell()
    }) { Text("View Passes", color = netflixRed, fontWeight = FontWeight.Bold) }

/**
 * Same order as the confirm button, but it ends in onBack instead of onUpsell.
 */
@Composable
internal fun errorDismissButton(onBack: () -> Unit, setShowDialog: (Boolean) -> Unit, player: ExoPlayer?) =
    TextButton(onClick = {
        setShowDialog(false)
        player?.pause()
        onBack()
    }) { Text("Exit", color = textSecondary) }

// ── Next episode, locked ──

@Composable
internal fun nextEpisodeDialogTitle() = Text("Next Episode Locked", color = textPrimary, fontWeight = FontWeight.Bold)

/**
 * For example, episode 3 titled "Pilot" priced 50 reads "Episode 3: Pilot · KES 50. Unlock it to
 * keep watching."
 */
@Composable
internal fun nextEpisodeText(episode: EpisodeItem) =
    Text("Episode ${episode.episodeNumber}: ${episode.title} · KES ${episode.priceKes}. Unlock it to keep watching.", color = textSecondary)

/**
 * Hides the dialog first, then hands the episode to onPlayNext; no player call is made here.
 */
@Composable
internal fun nextEpisodeConfirmButton(onPlayNext: (EpisodeItem) -> Unit, setShowDialog: (Boolean) -> Unit, episode: EpisodeItem) =
    TextButton(onClick = {
        setShowDialog(false)
        onPlayNext(episode)
    }) { Text("Unlock Episode", color = netflixRed, fontWeight = FontWeight.Bold) }

/**
 * Labelled "View Passes", but it only hides the dialog and then calls onDismiss.
 */
@Composable
internal fun nextEpisodeDismissButton(onDismiss: () -> Unit, setShowDialog: (Boolean) -> Unit) =
    TextButton(onClick = {
        setShowDialog(false)
        onDismiss()
    }) { Text("View Passes", color = textSecondary) }

// ── Error overlay buttons ──

@Composable
internal fun exitButtonLabel() = Text("Exit", color = Color.White)

/**
 * Only a label: the click action belongs to the button the caller places it in.
 */
@Composable
internal fun retryButtonLabel() = Text("Retry", color = Color.White, fontWeight = FontWeight.Bold)
