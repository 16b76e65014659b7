/*
 * Builds the settings screen's top bar: a Material 3 TopAppBar with a fixed "Settings" title at
 * 18sp medium weight, a back arrow that calls the caller-supplied onBack, and the FlickaDark
 * container colour. The OptIn is required because TopAppBar is marked experimental in Material 3.
 */
package buzz.flicka.app.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import buzz.flicka.app.ui.theme.FlickaDark

/** Dark TopAppBar with a back button and the "Settings" title. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun SettingsTopBar(onBack: () -> Unit) = TopAppBar(
    title = {
        Text(
            "Settings",
            fontSize = 18.sp,
            fontWeight = FontWeight.Medium,
        )
    },
    navigationIcon = {
        IconButton(onClick = onBack) {
            // The AutoMirrored arrow flips in right-to-left layouts, and the content description
            // gives screen readers a label.
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
        }
    },
    colors = TopAppBarDefaults.topAppBarColors(
        containerColor = FlickaDark,
    ),
)
