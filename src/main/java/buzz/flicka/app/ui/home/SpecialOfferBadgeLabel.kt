/*
 * Shows a small badge caption in the theme color netflixRed, sized 9 sp and set in
 * FontWeight.Black, the 900 weight.
 */
package buzz.flicka.app.ui.home

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import buzz.flicka.app.ui.theme.netflixRed

internal val SpecialOfferBadgeLabel: @Composable () -> Unit = {
    Text("🎁 YOUR SPECIAL OFFER", modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp), color = netflixRed, fontSize = 9.sp, fontWeight = FontWeight.Black)
}
