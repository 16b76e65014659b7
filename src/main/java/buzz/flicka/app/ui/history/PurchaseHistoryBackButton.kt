/*
 * Composable back-arrow icon button that calls the stored onBack callback each time it is clicked.
 */
package buzz.flicka.app.ui.history

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/* -- Back navigation button -- */
internal class PurchaseHistoryBackButton(
    private val onBack: () -> Unit
) {
    @Composable
    operator fun invoke() {
        IconButton(onClick = { onBack() }) {
            // The Back description gives the text-free arrow icon its accessibility label.
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "Back"
            )
        }
    }
}
