package buzz.flicka.app.ui.referral

import android.content.Context
import androidx.compose.runtime.MutableState
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The referral dialog's apply click: for a valid code with no submission in flight, marks the
 * dialog as submitting and launches [handleApply]. Returns its job, or null when nothing starts.
 */
@Suppress("UNCHECKED_CAST")
internal fun applyReferralCode(
    scope: CoroutineScope,
    codeValid: MutableState<*>,
    submitting: MutableState<*>,
    auth: FirebaseAuth,
    source: String,
    onSuccess: Function1<*, *>,
    context: Context,
    errorMessage: MutableState<*>,
    codeInput: MutableState<*>
): Job? {
    if (codeValid.value != true || submitting.value == true) return null
    (submitting as MutableState<Boolean>).value = true
    return scope.launch {
        handleApply(
            auth = auth,
            source = source,
            onSuccess = { name -> (onSuccess as (String) -> Unit)(name) },
            context = context,
            validationError = errorMessage as MutableState<String?>,
            isSubmitting = submitting,
            codeText = codeInput as MutableState<String>,
        )
    }
}
