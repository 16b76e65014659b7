/*
 * Draws a round, semi-transparent lock button whose only action is to clear the lock flag, which
 * re-enables double-tap seeks and auto-hiding.
 */
package buzz.flicka.app.ui.player

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import buzz.flicka.app.ui.theme.NetflixRed

/**
 * Call it inside an AnimatedVisibility block, whose scope is the receiver.
 */
@Composable
fun AnimatedVisibilityScope.UnlockButton(isLocked: MutableState<Boolean>) {
    FloatingActionButton(
        onClick = { isLocked.value = false },
        modifier = Modifier.size(54.dp),
        shape = CircleShape,
        containerColor = Color.Black.copy(alpha = 0.75f),
        contentColor = NetflixRed
    ) {
        // The description names the action, not the lock icon, for screen readers.
        Icon(Icons.Rounded.Lock, contentDescription = "Unlock Controls", modifier = Modifier.size(26.dp))
    }
}
