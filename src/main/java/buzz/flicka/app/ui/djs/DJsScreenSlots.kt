package buzz.flicka.app.ui.djs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

// Shared composable lambdas of the DJs screen.
internal object DJsScreenSlots {
    /**
     * Each lambda captures nothing, so one shared instance serves every recomposition.
     */
    internal val topBar: @Composable () -> Unit = { DJsTopBar() }
    internal val title: @Composable () -> Unit = { DJsTitle() }
    /**
     * These take a LazyItemScope receiver.
     */
    internal val heading: @Composable LazyItemScope.() -> Unit = { DJsHeading() }
    internal val bottomSpace: @Composable LazyItemScope.() -> Unit = { DJsBottomSpace() }
    /**
     * Needs a RowScope receiver, so it fits only row content slots.
     */
    internal val profileButtonLabel: @Composable RowScope.() -> Unit = { DJProfileButtonLabel() }
}
