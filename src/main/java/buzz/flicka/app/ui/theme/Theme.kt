package buzz.flicka.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

private val FlickaColorScheme = darkColorScheme(
    primary = NetflixRed,
    onPrimary = TextPrimary,
    secondary = FlickaGold,
    background = ScaffoldBackground,
    onBackground = TextPrimary,
    surface = FlickaSurface,
    onSurface = TextPrimary,
    surfaceVariant = FlickaCard,
    onSurfaceVariant = TextSecondary,
    outline = FlickaCardBorder,
)

/** The app's dark Material 3 theme; MainActivity wraps the whole app in it. */
@Composable
fun FlickaTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = FlickaColorScheme, content = content)
}

/** The spacing scale read as MaterialTheme.spacing. */
object Spacing {
    val xxLarge = 48.dp
}

val MaterialTheme.spacing: Spacing get() = Spacing
