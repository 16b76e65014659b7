package buzz.flicka.app.ui.account

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Suppress("NonSkippableComposable")
internal class AccountScreenLambda31(
    private val showTVConnectDialogDelegate: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        TextButton(
            onClick = remember { {
                showTVConnectDialogDelegate.value = false
            } }
        ) {
            Text("Cancel")
        }
    }
}
