/*
 * Lazy-list item drawing ShimmerMovieRow(5, 180.dp); the second and third carousel shimmer rows
 * repeat this exact call.
 */
package buzz.flicka.app.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import buzz.flicka.app.ui.common.ShimmerMovieRow

internal val CarouselShimmerRow: @Composable LazyItemScope.() -> Unit = {
    ShimmerMovieRow(5, 180.dp)
}
