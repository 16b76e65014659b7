/*
 * Holds the fixed pieces of notification screen UI as composable lambdas stored in a singleton
 * object. Each lambda is created once and handed to other composables as slot content. The
 * `internal` modifier limits their use to this module. These are a back arrow, a "Mark all read"
 * label, a "Sign In" label and a trial badge text.
 */
package buzz.flicka.app.ui.notifications

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import buzz.flicka.app.ui.theme.flickaGold
import buzz.flicka.app.ui.theme.textPrimary

object NotificationsFixedContent {

    /**
     * The "Back" content description gives the icon an accessibility label, and the icon is tinted
     * with the theme's primary text color.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = textPrimary)
    }

    /**
     * The `RowScope` receiver matches the content slot type of Material3 buttons, so this can be
     * passed directly as a button's content.
     */
    internal val markAllReadLabel: @Composable RowScope.() -> Unit = {
        Text("Mark all read", color = flickaGold, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelMedium)
    }

    internal val signInLabel: @Composable RowScope.() -> Unit = {
        Text("Sign In", color = Color.White, fontWeight = FontWeight.Bold)
    }

    /**
     * This lambda has no receiver, so it fits any plain composable slot. The padding gives the
     * text space inside whatever badge container holds it.
     */
    internal val trialBadgeText: @Composable () -> Unit = {
        Text(
            text = "👉 Tap to browse & claim free movie",
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            color = Color(0xFFFFB300),
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
