/*
 * Wraps a TextButton whose click only sets the caller's showTrialConfirmDialog state to false,
 * reads isClaimingTrial to stay disabled mid-claim, and uses the caller's content as its label.
 */
package buzz.flicka.app.ui.details

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

// Dismiss button of the free trial dialog; disabled while a claim is running.
@Composable
internal fun TrialDismissButton(
    showTrialConfirmDialogState: MutableState<Boolean>,
    isClaimingTrialState: MutableState<Boolean>,
    content: @Composable RowScope.() -> Unit,
) {
    var showTrialConfirmDialog by showTrialConfirmDialogState
    val isClaimingTrial by isClaimingTrialState

    TextButton(
        onClick = { showTrialConfirmDialog = false },
        enabled = !isClaimingTrial,
        content = content
    )
}
