package buzz.flicka.app.ui.home

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import buzz.flicka.app.data.model.MovieItem
import buzz.flicka.app.ui.common.MovieCard

/**
 * Draws one grid cell, a full-width MovieCard for items[index]. A tap passes that movie's id and
 * isSeries to onSelectMovie.
 */
class MasonryItemContent(private val items: List<MovieItem>, private val onSelectMovie: (movieId: String, isSeries: Boolean) -> Unit) : Function4<LazyGridItemScope, Int, Composer, Int, Unit> {
    override fun invoke(scope: LazyGridItemScope, index: Int, composer: Composer, changed: Int) {
        var dirty: Int
        sourceInformation(composer, "C464@19670L22:LazyGridDsl.kt#7791vq")
        // For scope and index, any change state the caller left open is worked out here, so the
        // skip test sees both values.
        if ((changed and 6) == 0) {
            dirty = changed or if (composer.changed(scope)) 4 else 2
        } else {
            dirty = changed
        }
        if ((changed and 48) == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        if ((dirty and 147) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    699646206,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.grid.items.<anonymous> (LazyGridDsl.kt:464)"
                )
            }
            // This uses the list captured at construction. If the grid was given a longer list,
            // this lookup throws.
            val item = items[index]
            var rememberedValue: Any?
            composer.startReplaceGroup(-718363874)
            val movie = item
            // The card receives 190.dp as its standard width, while its modifier still stretches
            // it to the full cell width.
            val standardCardWidth = 190.dp
            val modifier = Modifier.fillMaxWidth()
            composer.startReplaceGroup(1362302296)
            // The tap handler is built again when the callback or the item instance changes, so a
            // reused cell never reports the previous movie's id.
            val invalid = composer.changed(onSelectMovie) or composer.changedInstance(item)
            rememberedValue = composer.rememberedValue()
            if (invalid || rememberedValue === Composer.Companion.Empty) {
                rememberedValue = fun () {
                    onSelectMovie.invoke(item.id, item.isSeries)
                }
                composer.updateRememberedValue(rememberedValue)
            }
            composer.endReplaceGroup()
            MovieCard(
                movie,
                rememberedValue as Function0<Unit>,
                modifier,
                standardCardWidth,
                false,
                false,
                composer,
                3456,
                48
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
