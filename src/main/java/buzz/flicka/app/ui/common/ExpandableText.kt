package buzz.flicka.app.ui.common

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import buzz.flicka.app.ui.theme.textPrimary

/**
 * Text cut to maxLines, with "More" under it when it doesn't fit; a tap opens it in full and
 * "Less" closes it. Sizes are in sp.
 */
@Composable
fun ExpandableText(text: String, maxLines: Int, color: Color, lineHeight: Int = 18, fontSize: Int = 13) {
    var expanded by remember(text) { mutableStateOf(false) }
    var overflows by remember(text) { mutableStateOf(false) }
    Column(Modifier.animateContentSize().clickable(enabled = overflows || expanded) { expanded = !expanded }) {
        Text(
            text = text,
            color = color,
            fontSize = fontSize.sp,
            lineHeight = lineHeight.sp,
            maxLines = if (expanded) Int.MAX_VALUE else maxLines,
            overflow = TextOverflow.Ellipsis,
            onTextLayout = { if (!expanded) overflows = it.hasVisualOverflow },
        )
        if (overflows || expanded) {
            Text(if (expanded) "Less" else "More", color = textPrimary, fontSize = fontSize.sp, fontWeight = FontWeight.Bold)
        }
    }
}
