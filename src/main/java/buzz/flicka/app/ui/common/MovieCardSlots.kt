/*
 * Holds shared composable slots for movie card posters and badges: the loading and error slots
 * forward Coil's subcompose scope and painter state to MovieCardLoadingContent and
 * MovieCardErrorContent.
 */
package buzz.flicka.app.ui.common

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import buzz.flicka.app.ui.theme.textPrimary
import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImageScope

/**
 * As object properties, each lambda is created once, so every card gets the same instance on each
 * recomposition.
 */
object MovieCardSlots {
    /**
     * The receiver scope is passed explicitly as `this`, alongside the Loading state.
     */
    internal val posterLoading: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit = { state -> MovieCardLoadingContent(this, state) }

    /**
     * Same forwarding as the loading slot, with the Error state instead.
     */
    internal val posterError: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Error) -> Unit = { state -> MovieCardErrorContent(this, state) }

    // "NEW" badge label
    internal val newBadgeLabel: @Composable () -> Unit = {
        Text(
            text = "NEW",
            modifier = Modifier.padding(horizontal = 5.dp, vertical = 2.dp),
            color = textPrimary,
            fontSize = 8.5.sp,
            fontWeight = FontWeight.Black,
            letterSpacing = 0.5.sp,
        )
    }
}
