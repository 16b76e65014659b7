/*
 * Lazy-list item giving 32 dp of blank vertical space; the Spacer sets only a height, so its width
 * stays zero.
 */
package buzz.flicka.app.ui.home

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal val DrawerBottomSpacer: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(32.dp))
}
