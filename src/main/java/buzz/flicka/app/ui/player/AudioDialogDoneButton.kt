/*
 * Compose button that, when clicked, passes its shared visibility state and false to
 * setAudioDialogShown; the caller creates and owns that state.
 */
package buzz.flicka.app.ui.player

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Text button that closes the audio dialog.
internal class AudioDialogDoneButton(
    private val showAudioDialog: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // The label reuses the subtitle dialog's done text, passed directly as the button content.
        TextButton(onClick = { setAudioDialogShown(showAudioDialog, false) }, content = PlayerDialogLabels.subtitleDone)
    }
}
