package buzz.flicka.app.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import buzz.flicka.app.ui.common.ShimmerHeroBanner

// Placeholder hero banner shown while the home feed loads
internal val HeroBannerPlaceholder: @Composable LazyItemScope.() -> Unit = {
    ShimmerHeroBanner()
}
