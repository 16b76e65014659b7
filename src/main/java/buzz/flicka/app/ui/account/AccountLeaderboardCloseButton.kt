/*
 * Closes the leaderboard dialog by writing false to the caller-owned showLeaderboardDialog state,
 * using a red button; it holds no state of its own.
 */
package buzz.flicka.app.ui.account

import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import buzz.flicka.app.ui.theme.netflixRed

@Composable
internal fun AccountLeaderboardCloseButton(showLeaderboardDialog: MutableState<Boolean>) {
    Button(
        onClick = { showLeaderboardDialog.value = false },
        colors = ButtonDefaults.buttonColors(containerColor = netflixRed),
        content = { Text("CLOSE") }
    )
}
