/*
 * Renders the body text of the buy-to-download dialog from a shared message state, which is read
 * again on each recomposition.
 */
package buzz.flicka.app.ui.details

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp
import buzz.flicka.app.ui.theme.textSecondary

internal class BuyToDownloadText(
    private val planBlockDownloadMessage: MutableState<String>
) {

    @Composable
    operator fun invoke() {
        // An empty or whitespace-only message falls back to the built-in explanation that offline
        // downloads need a purchase.
        Text(
            text = planBlockDownloadMessage.value.takeIf { it.isNotBlank() } ?: "Your streaming plan includes unlimited online streaming, but offline downloads require purchasing this title. Buy now to save it to your device and watch anytime without internet.",
            color = textSecondary,
            fontSize = 13.sp,
            lineHeight = 18.sp
        )
    }
}
