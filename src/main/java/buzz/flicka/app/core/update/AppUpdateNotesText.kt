/*
 * Shows the update's release notes as small padded body text in the theme's primary text colour,
 * with no interaction or state of its own.
 */
package buzz.flicka.app.core.update

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import buzz.flicka.app.ui.theme.textPrimary

internal class AppUpdateNotesText(
    private val displayNotes: String
) {
    @Composable
    operator fun invoke() {
        // The string is displayed exactly as given, so any trimming or formatting must happen
        // before it is passed in.
        Text(
            text = displayNotes,
            color = textPrimary,
            fontSize = 12.sp,
            lineHeight = 17.sp,
            modifier = Modifier.padding(12.dp)
        )
    }
}
