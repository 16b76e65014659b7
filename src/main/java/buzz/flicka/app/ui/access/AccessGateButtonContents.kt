@file:Suppress("unused")

package buzz.flicka.app.ui.access

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Login
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import buzz.flicka.app.ui.theme.netflixRed
import buzz.flicka.app.ui.theme.textPrimary
import buzz.flicka.app.ui.theme.textSecondary

/**
 * Lambda-memoized composables for [AccessGateScreen].
 *
 * Each composable lambda passed as a parameter to another composable is allocated
 * once and reused across recompositions.
 */
object AccessGateButtonContents {

    /** "Back" navigation icon. */
    internal val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = textPrimary)
    }

    /** Primary CTA — "Sign In to Watch" with filled login icon. */
    internal val signInButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.Login,
            contentDescription = null,
            modifier = Modifier.size(20.dp)
        )
        Spacer(Modifier.width(8.dp))
        Text("Sign In to Watch", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelLarge)
    }

    /** Secondary CTA — "Create Free Account" with red person-add icon. */
    internal val createAccountButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.PersonAdd, contentDescription = null, modifier = Modifier.size(18.dp), tint = netflixRed)
        Spacer(Modifier.width(8.dp))
        Text("Create Free Account", color = netflixRed, fontWeight = FontWeight.SemiBold)
    }

    /** "I've Paid — Check Access" button label. */
    internal val checkAccessButtonContent: @Composable RowScope.() -> Unit = {
        Text("I've Paid — Check Access", color = Color.White, fontWeight = FontWeight.Bold)
    }

    /** Tertiary link — "Already purchased? Tap to restore". */
    internal val restorePurchaseLinkContent: @Composable RowScope.() -> Unit = {
        Text("Already purchased? Tap to restore", color = textSecondary, style = MaterialTheme.typography.bodySmall)
    }

    /** "View Streaming Passes · from KES 30" with filled star icon. */
    internal val viewPassesButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Star,
            contentDescription = null,
            modifier = Modifier.size(20.dp)
        )
        Spacer(Modifier.width(8.dp))
        Text("View Streaming Passes · from KES 30", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelLarge)
    }
}
