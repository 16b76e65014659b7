/*
 * Lazy-list item drawing ShimmerMovieRow(5, 180.dp), the same call as the first and second
 * carousel shimmer rows.
 */
package buzz.flicka.app.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import buzz.flicka.app.ui.common.ShimmerMovieRow

internal val ThirdCarouselShimmerRow: @Composable LazyItemScope.() -> Unit = {
    ShimmerMovieRow(5, 180.dp)
}
