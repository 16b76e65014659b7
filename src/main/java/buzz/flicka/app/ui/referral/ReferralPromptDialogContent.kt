/*
 * Draws the referral-code prompt: a gift badge, a title and body, an optional bonus line, a code
 * input field, one validation status line, and Apply and Skip buttons. The caller owns all the
 * mutable state. The composable reads that state to decide what is shown and enabled, and writes
 * back only the typed code. Checking the code and submitting it are left to the caller's
 * callbacks, so this class only reflects the validating, valid and submitting flags that the
 * caller updates.
 */
package buzz.flicka.app.ui.referral

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import buzz.flicka.app.R
import buzz.flicka.app.ui.theme.flickaAmber
import buzz.flicka.app.ui.theme.flickaDark
import kotlinx.coroutines.Job

/**
 * Each MutableState is shared with the caller. Reading its value inside invoke makes the dialog
 * recompose when the caller changes it, so updates to validation or submission flags appear
 * without further wiring.
 */
internal class ReferralPromptDialogContent(
    private val showBonusOffer: Boolean,
    private val codeText: MutableState<String>,
    private val isCodeValid: MutableState<Boolean>,
    private val isValidating: MutableState<Boolean>,
    private val validationResult: MutableState<String?>,
    private val validationError: MutableState<String?>,
    private val handleSkip: () -> Job,
    private val isSubmitting: MutableState<Boolean>,
    private val handleApply: () -> Unit,
) {
    /**
     * Lays the sections out top to bottom in one column, 16dp apart, centred horizontally.
     */
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The badge is a 52dp rounded square whose tinted background is amber at 15% opacity,
            // with the emoji centred inside.
            Box(
                modifier = Modifier
                    .size(52.dp)
                    .background(flickaAmber.copy(alpha = 0.15f), RoundedCornerShape(16.dp)),
                contentAlignment = Alignment.Center,
            ) {
                Text("🎁", fontSize = 26.sp)
            }

            Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    text = stringResource(R.string.referral_prompt_title),
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    color = Color.White,
                )
                Text(
                    text = stringResource(R.string.referral_prompt_body),
                    fontSize = 13.sp,
                    color = Color.White.copy(alpha = 0.7f),
                    lineHeight = 18.sp,
                )
                // The bonus line is composed only when the caller passes showBonusOffer as true;
                // otherwise the column ends after the body text.
                if (showBonusOffer) {
                    Text(
                        text = "\u2728 ${stringResource(R.string.referral_prompt_bonus)}",
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                        color = flickaAmber,
                    )
                }
            }

            // Normalisation example: typing "ab-c 123456789" is uppercased to "AB-C 123456789",
            // stripped of the dash and the space to "ABC123456789", and then cut to the first 8
            // characters, "ABC12345". That value is what the field displays and what the caller
            // sees in codeText.
            OutlinedTextField(
                value = codeText.value,
                // Codes are kept as at most 8 uppercase letters or digits
                onValueChange = { raw -> codeText.value = raw.uppercase().filter { it.isLetterOrDigit() }.take(8) },
                modifier = Modifier.fillMaxWidth(),
                textStyle = TextStyle(color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp),
                placeholder = { Text("ABC12345", color = Color.White.copy(alpha = 0.4f), fontSize = 16.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.Characters,
                    keyboardType = KeyboardType.Ascii,
                    imeAction = ImeAction.Done,
                ),
                keyboardActions = KeyboardActions(onDone = { if (isCodeValid.value) handleApply() }),
                shape = RoundedCornerShape(12.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    cursorColor = flickaAmber,
                    focusedBorderColor = flickaAmber,
                    unfocusedBorderColor = Color.White.copy(alpha = 0.2f),
                ),
            )

            // Only the first matching branch is shown, in this priority: validating, then success
            // text, then error text. For example, if validating is true and an error is also set,
            // only "Checking code..." appears. If no branch matches, no status line is composed.
            when {
                isValidating.value ->
                    Text("Checking code...", fontSize = 12.sp, color = Color.White.copy(alpha = 0.5f))
                // The non-null assertion relies on the isNullOrBlank check just above, which reads
                // the same state during the same composition.
                !validationResult.value.isNullOrBlank() ->
                    Text(validationResult.value!!, fontSize = 12.sp, fontWeight = FontWeight.Bold, color = Color(0xFF4ADE80))
                !validationError.value.isNullOrBlank() ->
                    Text(validationError.value!!, fontSize = 12.sp, fontWeight = FontWeight.Medium, color = Color(0xFFF87171))
            }

            Column(verticalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
                // Apply is enabled only when the code is valid and no submission is in progress.
                // This keeps a second tap from reaching handleApply while isSubmitting is true.
                Button(
                    onClick = handleApply,
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                    enabled = isCodeValid.value && !isSubmitting.value,
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = flickaAmber,
                        contentColor = flickaDark,
                        disabledContainerColor = Color.White.copy(alpha = 0.1f),
                        disabledContentColor = Color.White.copy(alpha = 0.3f),
                    ),
                ) {
                    // The label receives the MutableState itself rather than its current value.
                    ApplyButtonLabel(isSubmitting = isSubmitting)
                }
                // handleSkip returns a Job, so it is wrapped in a lambda that discards the Job.
                // This lets it fit the Unit-returning onClick parameter.
                TextButton(
                    onClick = { handleSkip() },
                    modifier = Modifier.fillMaxWidth().height(42.dp),
                ) {
                    Text(text = stringResource(R.string.referral_prompt_skip), color = Color.White.copy(alpha = 0.6f), fontSize = 13.sp)
                }
            }
        }
    }
}
