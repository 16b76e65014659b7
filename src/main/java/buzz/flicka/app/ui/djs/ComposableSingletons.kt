package buzz.flicka.app.ui.djs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

// Shared composable lambdas of the DJs screen.
internal object `ComposableSingletons$DJsScreenKt` {
    /**
     * Each lambda captures nothing, so one shared instance serves every recomposition.
     */
    internal val lambda_1: @Composable () -> Unit = { DJsScreenLambda1() }
    internal val lambda_2: @Composable () -> Unit = { DJsScreenLambda2() }
    /**
     * These take a LazyItemScope receiver.
     */
    internal val lambda_3: @Composable LazyItemScope.() -> Unit = { DJsScreenLambda3() }
    internal val lambda_4: @Composable LazyItemScope.() -> Unit = { DJsScreenLambda4() }
    /**
     * Needs a RowScope receiver, so it fits only row content slots.
     */
    internal val lambda_5: @Composable RowScope.() -> Unit = { DJsScreenLambda5() }
}
