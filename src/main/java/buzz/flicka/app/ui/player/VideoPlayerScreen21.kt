package buzz.flicka.app.ui.player

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Text button that closes the audio dialog.
internal class VideoPlayerScreen21(
    private val showAudioDialog: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // The label comes from a shared singleton lambda, so every recomposition reuses the same
        // instance.
        TextButton(onClick = { videoPlayerScreenLambda63(showAudioDialog, false) }, content = ComposableSingletonsVideoPlayerScreenKt.lambda11)
    }
}
