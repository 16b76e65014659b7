/*
 * Shows a suggestion string as small secondary-colored text with chip padding.
 * SuggestionDisplayText wraps the private label class in a composable function, so callers outside
 * this file can show a suggestion without constructing the class themselves.
 */
package buzz.flicka.app.ui.common

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import buzz.flicka.app.ui.theme.textSecondary

private class HelpSupportChipLabel(
    private val chip: String,
) {
    @Composable
    operator fun invoke() {
        Text(
            text = chip,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
            color = textSecondary,
            fontSize = 12.sp,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable
internal fun SuggestionDisplayText(suggestion: String) = HelpSupportChipLabel(suggestion)()
