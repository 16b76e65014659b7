/*
 * Renders the save button for a custom referral code. It normalizes the typed input, sends it with
 * the signed-in user's Firebase ID token through NetworkClient, and writes the result back into
 * MutableState holders supplied by the caller. A successful save updates referralCode and
 * referralCodeIsCustom, then closes the dialog by clearing showCustomizeCodeDialog. Validation,
 * authentication, server and network failures all end up as text in customCodeError.
 */
package buzz.flicka.app.ui.account

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import buzz.flicka.app.core.network.NetworkClient
import buzz.flicka.app.core.network.SetReferralCodeRequest
import buzz.flicka.app.ui.theme.goldAccent
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

class SaveCodeButton(
    private val scope: CoroutineScope,
    private val context: Context,
    private val isSavingCustomCode: MutableState<Boolean>,
    private val customCodeInput: MutableState<String>,
    private val customCodeError: MutableState<String?>,
    private val referralCode: MutableState<String>,
    private val referralCodeIsCustom: MutableState<Boolean>,
    private val showCustomizeCodeDialog: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        Button(
            onClick = {
                val trimmed = customCodeInput.value.trim().uppercase()
                if (trimmed.length < 4) {
                    customCodeError.value = "Code must be at least 4 characters."
                    return@Button
                }
                isSavingCustomCode.value = true
                scope.launch {
                    try {
                        val user = FirebaseAuth.getInstance().currentUser
                        // A null user or a null or blank token leads to the authentication error
                        // below without any request being sent.
                        val idToken = user?.getIdToken(false)?.await()?.token
                        if (idToken.isNullOrBlank()) {
                            customCodeError.value = "Authentication required."
                            return@launch
                        }

                        val response = NetworkClient.apiService.setReferralCode(
                            token = "Bearer $idToken",
                            body = SetReferralCodeRequest(code = trimmed)
                        )
                        // Success needs both an HTTP success status and ok == true in the body; a
                        // success status with ok false or missing goes to the error branch.
                        if (response.isSuccessful && response.body()?.ok == true) {
                            // The code returned by the server is preferred over the local input,
                            // which is used only when the body has no code.
                            val savedCode = response.body()?.code ?: trimmed
                            referralCode.value = savedCode
                            referralCodeIsCustom.value = true
                            showCustomizeCodeDialog.value = false
                            Toast.makeText(
                                context,
                                "✅ Referral code updated to $savedCode!",
                                Toast.LENGTH_LONG
                            ).show()
                        } else {
                            // Known server error keys map to fixed messages; any other key falls
                            // back to the server's message, then to a generic text.
                            val msg = when (response.body()?.error) {
                                "too_long" -> "Maximum 12 characters."
                                "too_short" -> "Minimum 4 characters."
                                "reserved" -> "That code is reserved."
                                "taken" -> "That code is already taken. Try another."
                                "change_limit" -> "You have reached the maximum code changes limit."
                                else -> response.body()?.message ?: "Could not update code."
                            }
                            customCodeError.value = msg
                        }
                    } catch (e: Exception) {
                        // Any thrown exception, such as a network or token-fetch failure, shows
                        // its message as the dialog error.
                        customCodeError.value = e.message ?: "Network error."
                    } finally {
                        isSavingCustomCode.value = false
                    }
                }
            },
            enabled = !isSavingCustomCode.value && customCodeInput.value.trim().length >= 4,
            colors = ButtonDefaults.buttonColors(containerColor = goldAccent)
        ) {
            if (isSavingCustomCode.value) {
                CircularProgressIndicator(modifier = Modifier.size(16.dp), color = Color.Black, strokeWidth = 2.dp)
            } else {
                Text("Save Code", color = Color.Black, fontWeight = FontWeight.Bold)
            }
        }
    }
}
