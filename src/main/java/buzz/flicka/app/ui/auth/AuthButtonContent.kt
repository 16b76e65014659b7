/*
 * Draws the inside of the auth submit button. While isLoading is true it shows only a small white
 * spinner. Otherwise it shows an icon and a bold label, both chosen by isSignUp.
 */
package buzz.flicka.app.ui.auth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Login
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun RowScope.AuthButtonContent(isLoading: MutableState<Boolean>, isSignUp: MutableState<Boolean>) {
    // Both MutableState values are read here, so a change to either one recomposes this content.
    if (isLoading.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            color = Color.White,
            strokeWidth = 2.dp
        )
    } else {
        // Sign-up mode pairs PersonAdd with "Create Account", and sign-in mode pairs the mirrored
        // Login icon with "Sign In". contentDescription is null because the Text beside the icon
        // already names the action.
        Icon(
            imageVector = if (isSignUp.value) Icons.Default.PersonAdd else Icons.AutoMirrored.Filled.Login,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
        // Leaves an 8 dp gap between the 18 dp icon and the label.
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = if (isSignUp.value) "Create Account" else "Sign In",
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelLarge
        )
    }
}
