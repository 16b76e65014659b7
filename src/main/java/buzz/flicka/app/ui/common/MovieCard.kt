/*
 * Draws one catalogue title as a tappable poster card. MovieCard sizes and clips the poster box,
 * loads the poster with Coil's SubcomposeAsyncImage, and passes the loading and error slots to the
 * shared lambdas in MovieCardSlots. Those lambdas call back into MovieCardLoadingContent and
 * MovieCardErrorContent here. The caller can switch the badge and the title off separately.
 */
package buzz.flicka.app.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import buzz.flicka.app.data.model.MovieItem
import buzz.flicka.app.ui.theme.flickaCard
import buzz.flicka.app.ui.theme.netflixRed
import buzz.flicka.app.ui.theme.textPrimary
import buzz.flicka.app.ui.theme.textTertiary
import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImage
import coil.compose.SubcomposeAsyncImageScope

/**
 * A poster card: the poster (a shimmer while it loads, a placeholder if it fails), a "NEW" badge
 * for new titles and the title below. A tap calls onClick.
 */
@Composable
fun MovieCard(
    movie: MovieItem,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    posterHeight: Dp = 180.dp,
    showTitle: Boolean = true,
    showNewBadge: Boolean = true,
) {
    // The caller's modifier comes first, so its width or padding wraps both the poster and the
    // title, and the whole column is the tap target.
    Column(modifier = modifier.bounceClick(onClick = onClick)) {
        // clip runs before background, so the card colour and the cropped poster both get the 8dp
        // rounded corners.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(posterHeight)
                .clip(RoundedCornerShape(8.dp))
                .background(flickaCard)
        ) {
            // Crop fills the fixed poster height and trims the overflow; every card reuses the
            // same slot lambdas.
            SubcomposeAsyncImage(
                model = formatPosterUrl(movie.posterPath),
                contentDescription = movie.title,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
                loading = MovieCardSlots.posterLoading,
                error = MovieCardSlots.posterError,
            )
            // Both must be true, so a caller passing showNewBadge = false hides the badge even on
            // a new title.
            if (showNewBadge && movie.isNew) {
                // Declared after the image inside the Box, so it draws over the poster, inset 6dp
                // from the top-left corner.
                Surface(
                    modifier = Modifier.align(Alignment.TopStart).padding(6.dp),
                    shape = RoundedCornerShape(3.dp),
                    color = netflixRed,
                    content = MovieCardSlots.newBadgeLabel,
                )
            }
        }
        if (showTitle) {
            Spacer(Modifier.height(6.dp))
            // One line with an ellipsis keeps every card the same height whatever the title
            // length.
            Text(
                text = movie.title,
                color = textPrimary,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/** The poster's place while it loads: a shimmer filling the card. */
@Composable
internal fun MovieCardLoadingContent(scope: SubcomposeAsyncImageScope, state: AsyncImagePainter.State.Loading) {
    // Ignores its scope and state; the moving shimmer comes entirely from shimmerBrush.
    Box(Modifier.fillMaxSize().background(shimmerBrush()))
}

/** The poster's place when it fails to load: a film icon on the card colour. */
@Composable
internal fun MovieCardErrorContent(scope: SubcomposeAsyncImageScope, state: AsyncImagePainter.State.Error) {
    Box(Modifier.fillMaxSize().background(flickaCard), contentAlignment = Alignment.Center) {
        // A 32dp icon centred on the same card colour as the Box behind it, so a failed poster
        // looks like an empty card marked with an icon.
        Icon(Icons.Default.Movie, contentDescription = null, tint = textTertiary, modifier = Modifier.size(32.dp))
    }
}
