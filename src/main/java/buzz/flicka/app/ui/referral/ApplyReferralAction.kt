/*
 * Packs the referral dialog's apply step into a no-argument function object, so one call passes
 * all the captured scope, auth, states and callback on to applyReferralCode.
 */
package buzz.flicka.app.ui.referral

import android.content.Context
import androidx.compose.runtime.MutableState
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.CoroutineScope

/** Click handler that runs [applyReferralCode] with the state captured from the referral dialog. */
class ApplyReferralAction(
    val scope: CoroutineScope,
    val codeValid: MutableState<*>,
    val submitting: MutableState<*>,
    val auth: FirebaseAuth,
    val source: String,
    val onSuccess: Function1<*, *>,
    val context: Context,
    val errorMessage: MutableState<*>,
    val codeInput: MutableState<*>
) : () -> Any? {

    override fun invoke(): Any? {
        // Returns whatever applyReferralCode returns, unchanged.
        return applyReferralCode(scope, codeValid, submitting, auth, source, onSuccess, context, errorMessage, codeInput)
    }
}
