package buzz.flicka.app.ui.djs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Shared composable lambdas of the DJs screen; each key identifies its lambda for recomposition.
@Suppress("UNCHECKED_CAST")
internal object `ComposableSingletons$DJsScreenKt` {
    /**
     * Passing false leaves each lambda untracked, so one shared instance serves every
     * recomposition; the Int keys must stay distinct and unchanged.
     */
    internal val lambda_1: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-633064445, false, DJsScreenLambda1) as Function2<Composer, Int, Unit>
    internal val lambda_2: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-403429454, false, DJsScreenLambda2) as Function2<Composer, Int, Unit>
    /**
     * The cast fixes the arity: these take a LazyItemScope receiver before the Composer and flags
     * Int.
     */
    internal val lambda_3: Function3<LazyItemScope, Composer, Int, Unit> =
        composableLambdaInstance(-1160695219, false, DJsScreenLambda3) as Function3<LazyItemScope, Composer, Int, Unit>
    internal val lambda_4: Function3<LazyItemScope, Composer, Int, Unit> =
        composableLambdaInstance(21537516, false, DJsScreenLambda4) as Function3<LazyItemScope, Composer, Int, Unit>
    /**
     * Needs a RowScope receiver, so it fits only row content slots.
     */
    internal val lambda_5: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-2097236632, false, DJsScreenLambda5) as Function3<RowScope, Composer, Int, Unit>
}
