/*
 * Renders the referral dialog's apply button text, showing a fixed in-progress label while the
 * submission flag is true and the localized apply label otherwise.
 */
package buzz.flicka.app.ui.referral

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import buzz.flicka.app.R

@Composable
internal fun RowScope.ApplyButtonLabel(isSubmitting: MutableState<Boolean>) {
    Text(
        text = if (isSubmitting.value) {
            "Applying..."
        } else {
            stringResource(R.string.referral_prompt_apply)
        },
        fontSize = 14.sp,
        fontWeight = FontWeight.Bold
    )
}
