package buzz.flicka.app.ui.account

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import buzz.flicka.app.ui.navigation.Screen
import buzz.flicka.app.ui.theme.textPrimary

/**
 * Shortcuts from the account to the user's other screens.
 */
internal class AccountShortcutsItem(
    private val onNavigate: (String) -> Unit
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Row(modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp)) {
            listOf(
                "My Flicka" to Screen.MyFlicka.route,
                "Watchlist" to Screen.Watchlist.route,
                "Downloads" to Screen.Downloads.route,
                "Purchases" to Screen.PurchaseHistory.route,
                "Notifications" to Screen.Notifications.route,
                "Settings" to Screen.Settings.route
            ).forEach { (label, route) ->
                TextButton(onClick = { onNavigate(route) }) {
                    Text(label, color = textPrimary)
                }
            }
        }
    }
}
