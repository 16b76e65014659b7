/*
 * Full-width connectivity banner, composed inside an AnimatedVisibility scope so the caller
 * controls when it shows and hides. It reads the shared connectivity State twice, once for the
 * background colour and once for the message. Because both reads happen during composition, the
 * colour and the text switch together whenever the state changes. RECONNECTING gives amber with a
 * reconnecting message. Any other value gives dark red with a no-internet message.
 */
package buzz.flicka.app.ui.home

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import buzz.flicka.app.core.network.ConnectivityState

@Composable
internal fun AnimatedVisibilityScope.OfflineBanner(connectivityState: State<ConnectivityState>) {
    // statusBarsPadding comes after background, so the colour fills the area behind the status bar
    // while the icon and text sit below it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                if (connectivityState.value == ConnectivityState.RECONNECTING)
                    Color(0xFFE6A817) // amber
                else
                    Color(0xFFB71C1C) // dark red
            )
            .statusBarsPadding()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Icon and text are drawn in white so they stay readable on both the amber and the dark
        // red background.
        Icon(
            imageVector = Icons.Default.WifiOff,
            contentDescription = "Offline",
            modifier = Modifier.size(14.dp),
            tint = Color.White
        )
        Spacer(Modifier.width(6.dp))
        Text(
            text = if (connectivityState.value == ConnectivityState.RECONNECTING)
                "Reconnecting… showing cached content"
            else
                "No internet — showing cached content",
            color = Color.White,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium
        )
    }
}
