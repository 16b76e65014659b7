package buzz.flicka.app.ui.account

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import buzz.flicka.app.core.network.ConnectedTV
import buzz.flicka.app.ui.theme.flickaSurface
import buzz.flicka.app.ui.theme.netflixRed
import buzz.flicka.app.ui.theme.textPrimary

/**
 * Connected TVs (a tap asks to disconnect one), pairing a TV by scan or by code, help, and sign
 * out for a logged-in user.
 */
internal class AccountTvHelpSignOutItem(
    private val onNavigate: (String) -> Unit,
    private val isUserLoggedIn: Boolean,
    private val connectedTVs: MutableState<List<ConnectedTV>>,
    private val tvToDisconnect: MutableState<ConnectedTV?>,
    private val startScanTv: () -> Unit,
    private val showTVConnectDialog: MutableState<Boolean>,
    private val showHelpDialog: MutableState<Boolean>,
    private val showSignOutDialog: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp)) {
            if (isUserLoggedIn) {
                Text("Connected TVs", color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                connectedTVs.value.forEach { tv ->
                    Text(
                        tv.deviceName,
                        color = textPrimary,
                        fontSize = 12.sp,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 4.dp)
                            .clip(RoundedCornerShape(6.dp))
                            .background(flickaSurface)
                            .clickable { tvToDisconnect.value = tv }
                            .padding(12.dp)
                    )
                }
            }
            Row {
                TextButton(onClick = startScanTv) { Text("Scan TV Code") }
                TextButton(onClick = { showTVConnectDialog.value = true }) { Text("Enter TV Code") }
            }
            TextButton(onClick = { showHelpDialog.value = true }) { Text("Help & Support") }
            if (isUserLoggedIn) {
                TextButton(onClick = { showSignOutDialog.value = true }) { Text("Sign Out", color = netflixRed) }
            }
        }
    }
}
