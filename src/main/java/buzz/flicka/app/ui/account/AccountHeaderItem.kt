/*
 * Lazy-list item class built from plain values and invoked as a composable with the item scope. It
 * draws a single row: the title on the left and, only when logged out, a red Sign In button on the
 * right, which asks onNavigate for the auth route in sign-in mode.
 */
package buzz.flicka.app.ui.account

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import buzz.flicka.app.ui.navigation.Screen
import buzz.flicka.app.ui.theme.netflixRed
import buzz.flicka.app.ui.theme.textPrimary

/**
 * Account list header: the greeting for a logged-in user, the sign-in entry otherwise.
 */
internal class AccountHeaderItem(
    private val isUserLoggedIn: Boolean,
    private val displayName: String,
    private val onNavigate: (String) -> Unit
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(20.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Logged in shows "Hi, " followed by displayName exactly as given; logged out shows
            // the plain title.
            Text(
                text = if (isUserLoggedIn) "Hi, $displayName" else "Account",
                color = textPrimary,
                fontSize = 22.sp,
                fontWeight = FontWeight.ExtraBold
            )
            // With the button absent when logged in, SpaceBetween leaves the greeting alone at the
            // start of the row.
            if (!isUserLoggedIn) {
                Button(
                    onClick = { onNavigate(Screen.Auth.createRoute("signin")) },
                    colors = ButtonDefaults.buttonColors(containerColor = netflixRed)
                ) {
                    Text("Sign In")
                }
            }
        }
    }
}
