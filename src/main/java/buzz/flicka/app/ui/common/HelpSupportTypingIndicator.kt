/*
 * Shows a small "Typing…" label while the isTyping flag is true. On showing, it slides up from a
 * distance equal to its own measured height and fades in, both over 240 ms with ease-out on the
 * slide; on hiding, it only fades out over 150 ms.
 */
package buzz.flicka.app.ui.common

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp
import buzz.flicka.app.ui.theme.textTertiary

internal class HelpSupportTypingIndicator(
    private val scope: ColumnScope,
    private val isTyping: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // Calling AnimatedVisibility on the stored ColumnScope picks the column overload, so the
        // label animates as a child of that column.
        scope.AnimatedVisibility(
            visible = isTyping.value,
            enter = slideInVertically(
                animationSpec = tween(durationMillis = 240, easing = FastOutSlowInEasing),
                initialOffsetY = { it }
            ) + fadeIn(animationSpec = tween(durationMillis = 240)),
            exit = fadeOut(animationSpec = tween(durationMillis = 150)),
            content = {
                Text(
                    text = "Typing…",
                    color = textTertiary,
                    fontSize = 13.sp
                )
            }
        )
    }
}
