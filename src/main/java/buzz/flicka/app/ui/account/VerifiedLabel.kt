/*
 * Draws a small bold status label whose text and color both follow the verified flag. The flag is
 * fixed when the object is built, so showing a new status needs a new instance.
 */
package buzz.flicka.app.ui.account

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class VerifiedLabel(
    private val verified: Boolean
) {
    @Composable
    operator fun invoke() {
        val label = if (verified) "✓ Verified" else "Unverified"
        // Each color is a packed ARGB literal whose top byte 0xFF makes it fully opaque.
        val textColor = if (verified) Color(0xFF81C784) else Color(0xFFFFB74D)
        Text(
            text = label,
            color = textColor,
            fontSize = 9.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp)
        )
    }
}
