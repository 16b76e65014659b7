/*
 * Holds ready-made composable lambdas for a back icon, a clear icon and a grid skeleton card,
 * stored as object properties so callers reuse the same instances.
 */
package buzz.flicka.app.ui.search

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import buzz.flicka.app.ui.common.MovieCardSkeleton
import buzz.flicka.app.ui.theme.textPrimary
import buzz.flicka.app.ui.theme.textSecondary

internal object SearchScreenSlots {
    /**
     * The auto-mirrored arrow flips in right-to-left layouts.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back",
            tint = textPrimary,
        )
    }

    /**
     * Set to 20 dp, while the back icon keeps the default icon size.
     */
    internal val clearIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "Clear",
            tint = textSecondary,
            modifier = Modifier.size(20.dp),
        )
    }

    /**
     * Ignores its Int argument, so every grid placeholder is the same 145 dp card.
     */
    internal val skeletonCard: @Composable LazyGridItemScope.(Int) -> Unit = {
        MovieCardSkeleton(
            width = 145.dp,
        )
    }
}
