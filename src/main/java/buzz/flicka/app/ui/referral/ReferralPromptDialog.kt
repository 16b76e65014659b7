/*
 * Shows a dialog that asks for a referral code and checks it as the user types. The entered code
 * and the validating, submitting, valid and message flags live in remembered state holders, which
 * are passed to the validation and apply helpers and to the content composable. Each edit restarts
 * validation, and the earlier job is cancelled first. Apply runs only when the code is marked
 * valid and no submission is in progress.
 */
package buzz.flicka.app.ui.referral

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import buzz.flicka.app.ui.theme.flickaSurface
import com.google.firebase.auth.FirebaseAuth
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

@Composable
fun ReferralPromptDialog(
    source: String = "popup",
    showBonusOffer: Boolean = false,
    onDismissRequest: () -> Unit,
    onSuccess: (String) -> Unit,
) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    val auth = remember { FirebaseAuth.getInstance() }

    val code = remember { mutableStateOf("") }
    val validating = remember { mutableStateOf(false) }
    val submitting = remember { mutableStateOf(false) }
    val validationMessage = remember { mutableStateOf<String?>(null) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val codeValid = remember { mutableStateOf(false) }
    val validationJob = remember { mutableStateOf<Job?>(null) }

    // Keyed on the code text, so this restarts on every edit. The job is launched in the
    // remembered scope, not the effect's own scope, so a restart does not stop it; that is why the
    // previous job is cancelled by hand here.
    LaunchedEffect(code.value) {
        validationJob.value?.cancel()
        val trimmed = code.value.trim().uppercase(Locale.ROOT)
        // Trimming and uppercasing come before the length check. For example, " ab1 " becomes
        // "AB1", which has length 3, so all flags are cleared and no request is made.
        if (trimmed.length < 4) {
            validating.value = false
            validationMessage.value = null
            errorMessage.value = null
            codeValid.value = false
            return@LaunchedEffect
        }
        // Resetting codeValid before the launch keeps an earlier valid result from enabling apply
        // while the new text is still being checked.
        validating.value = true
        errorMessage.value = null
        validationMessage.value = null
        codeValid.value = false
        validationJob.value = coroutineScope.launch {
            validateReferralCode(
                auth = auth,
                clean = trimmed,
                context = context,
                validationError = errorMessage,
                isValidating = validating,
                validationResult = validationMessage,
                isCodeValid = codeValid,
            )
        }
    }

    // Both skip and close launch their helper in the dialog's scope and pass onDismissRequest
    // through to it.
    val skip = {
        coroutineScope.launch {
            handleSkip(auth, onDismissRequest)
        }
    }

    val close = {
        coroutineScope.launch {
            handleClose(auth, onDismissRequest)
        }
    }

    // submitting is set to true before the coroutine starts, so a second tap that arrives before
    // handleApply runs fails the guard and sends nothing.
    val apply: () -> Unit = {
        if (codeValid.value && !submitting.value) {
            submitting.value = true
            coroutineScope.launch {
                handleApply(
                    auth = auth,
                    source = source,
                    onSuccess = onSuccess,
                    context = context,
                    validationError = errorMessage,
                    isSubmitting = submitting,
                    codeText = code,
                )
            }
        }
    }

    // A back press or a tap outside the dialog goes through close, not skip.
    Dialog(
        onDismissRequest = { close() },
        properties = DialogProperties(dismissOnBackPress = true, dismissOnClickOutside = true),
    ) {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp),
            shape = RoundedCornerShape(20.dp),
            color = flickaSurface,
            tonalElevation = 8.dp,
        ) {
            // The function returned by the content composable is invoked here.
            ReferralPromptDialogContent(
                handleApply = apply,
                showBonusOffer = showBonusOffer,
                codeText = code,
                isCodeValid = codeValid,
                isValidating = validating,
                validationResult = validationMessage,
                validationError = errorMessage,
                handleSkip = skip,
                isSubmitting = submitting,
            )()
        }
    }
}
