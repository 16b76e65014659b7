/*
 * Renders the Connect action of the manual TV code dialog. It reads the shared code field, and
 * only when the trimmed code is not blank does it close the dialog and navigate to the TV pairing
 * route built from that code.
 */
package buzz.flicka.app.ui.account

import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import buzz.flicka.app.ui.navigation.Screen
import buzz.flicka.app.ui.theme.netflixRed

@Suppress("NonSkippableComposable")
internal class TvCodeConnectButton(
    private val onNavigate: (String) -> Unit,
    private val manualTVCode: MutableState<String>,
    private val showTVConnectDialog: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // Keyed only on onNavigate; manualTVCode.value is read when clicked, so the latest typed
        // code is used.
        Button(
            onClick = remember(onNavigate) { {
                // Close the dialog and open TV pairing with the entered code
                val code = manualTVCode.value.trim()
                // The enabled flag uses the same trimmed-blank test, so an input like "  " keeps
                // the button disabled and the click does nothing.
                if (!code.isBlank()) {
                    showTVConnectDialog.value = false
                    onNavigate(Screen.TVPair.createRoute(code, ""))
                }
            } },
            enabled = !manualTVCode.value.trim().isBlank(),
            colors = ButtonDefaults.buttonColors(containerColor = netflixRed)
        ) {
            Text("Connect")
        }
    }
}
