package buzz.flicka.app.ui.home

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import buzz.flicka.app.ui.theme.textPrimary
import buzz.flicka.app.ui.theme.textSecondary

/**
 * Label of a category chip: bold primary text when selected, medium secondary text otherwise.
 */
fun TendancesCategoryChip(
    isSelected: Boolean,
    cat: String
): @Composable () -> Unit = {
    Text(
        text = cat,
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 7.dp),
        color = if (isSelected) textPrimary else textSecondary,
        fontSize = 12.sp,
        fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium,
    )
}
