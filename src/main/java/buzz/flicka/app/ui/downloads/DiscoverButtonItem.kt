/*
 * Renders a full-width outlined button that passes the Discover screen's route to the caller's
 * onNavigate callback. Fixed spacers above and below make the button, with its gaps, one lazy-list
 * item.
 */
package buzz.flicka.app.ui.downloads

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import buzz.flicka.app.ui.navigation.Screen
import buzz.flicka.app.ui.theme.flickaCardBorder
import buzz.flicka.app.ui.theme.textPrimary

@Composable
internal fun LazyItemScope.DiscoverButtonItem(onNavigate: (String) -> Unit) {
    // The spacing is emitted inside the item body, so it scrolls with the button instead of being
    // list-level padding.
    Spacer(Modifier.height(16.dp))
    OutlinedButton(
        onClick = { onNavigate(Screen.Discover.route) },
        modifier = Modifier.fillMaxWidth().height(50.dp),
        shape = RoundedCornerShape(10.dp),
        border = BorderStroke(1.dp, flickaCardBorder),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = textPrimary)
    ) { Text("Discover More Titles", fontWeight = FontWeight.SemiBold) }
    Spacer(Modifier.height(30.dp))
}
