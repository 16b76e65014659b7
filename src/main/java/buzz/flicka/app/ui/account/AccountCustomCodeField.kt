/*
 * Renders the input for a new referral code as a hint line, a single-line text field and an
 * optional error line, all bound to two states owned by the caller. Each keystroke rewrites the
 * input state with a sanitized value and clears the error state. As a result, any message the
 * caller has placed in customCodeError disappears as soon as the user edits the code.
 */
package buzz.flicka.app.ui.account

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import buzz.flicka.app.ui.theme.borderSubtle
import buzz.flicka.app.ui.theme.goldAccent
import buzz.flicka.app.ui.theme.netflixRed
import buzz.flicka.app.ui.theme.textSecondary

/**
 * Nothing here sets customCodeError to a non-null value; this composable only clears it and reads
 * it.
 */
@Composable
internal fun AccountCustomCodeField(
    customCodeInput: MutableState<String>,
    customCodeError: MutableState<String?>
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text       = "Set a unique, memorable code (4–12 characters, letters & numbers). You can change it up to 2 times.",
            color      = textSecondary,
            fontSize   = 12.sp,
            lineHeight = 16.sp
        )

        // Each edit is uppercased, stripped of anything that is not a letter or digit, then cut to
        // 12 characters. For example, typing "ab-c 12!" stores "ABC12". Longer input is truncated,
        // not rejected.
        OutlinedTextField(
            value         = customCodeInput.value,
            onValueChange = { raw ->
                // Sanitize: uppercase, letters+digits only, cap at 12 chars
                val clean = raw.uppercase().filter { it.isLetterOrDigit() }.take(12)
                customCodeInput.value = clean
                customCodeError.value = null
            },
            modifier      = Modifier.fillMaxWidth(),
            label         = { Text("New referral code") },
            placeholder   = { Text("e.g. FLICKAJOE") },
            isError       = customCodeError.value != null,
            singleLine    = true,
            colors        = OutlinedTextFieldDefaults.colors(
                focusedTextColor    = Color.White,
                unfocusedTextColor  = Color.White,
                focusedBorderColor  = goldAccent,
                unfocusedBorderColor = borderSubtle
            )
        )

        // This null check matches the field's isError flag, so the red message and the error
        // border always appear together. The elvis fallback only satisfies the nullable type.
        if (customCodeError.value != null) {
            Text(
                text      = customCodeError.value ?: "",
                color     = netflixRed,
                fontSize  = 11.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}
