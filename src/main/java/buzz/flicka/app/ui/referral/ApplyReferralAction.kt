package buzz.flicka.app.ui.referral

import android.content.Context
import androidx.compose.runtime.MutableState
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.CoroutineScope

/** Click handler that runs [applyReferralCode] with the state captured from the referral dialog. */
class ApplyReferralAction(
    val scope: CoroutineScope,
    val firstState: MutableState<*>,
    val secondState: MutableState<*>,
    val auth: FirebaseAuth,
    val code: String,
    val callback: Function1<*, *>,
    val context: Context,
    val thirdState: MutableState<*>,
    val fourthState: MutableState<*>
) : () -> Any? {

    /**
     * Passes the nine captured values to applyReferralCode unchanged and in constructor order, and
     * returns whatever that call returns, so every click reuses the same state objects.
     */
    override fun invoke(): Any? {
        return applyReferralCode(scope, firstState, secondState, auth, code, callback, context, thirdState, fourthState)
    }
}
