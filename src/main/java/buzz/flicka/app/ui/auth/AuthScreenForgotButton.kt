/*
 * Renders a themed button that asks Firebase Auth to send a password reset email to the address
 * held in forgotEmail, then hides the dialog by setting showForgotDialog to false. The caller owns
 * both states and invokes the instance inside a composition.
 */
package buzz.flicka.app.ui.auth

import android.content.Context
import android.widget.Toast
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import buzz.flicka.app.ui.theme.flickaRed
import com.google.firebase.auth.FirebaseAuth

class AuthScreenForgotButton(
    private val context: Context,
    private val forgotEmail: MutableState<String>,
    private val showForgotDialog: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
    Button(
        onClick = {
            val email = forgotEmail.value.trim()
            if (email.isNotEmpty() && email.contains("@")) {
                FirebaseAuth.getInstance().sendPasswordResetEmail(email)
                    .addOnCompleteListener {
                        Toast.makeText(context, "If this account exists, we have sent a password reset email.", Toast.LENGTH_LONG).show()
                    }
                // The dialog closes as soon as the request starts, before the listener runs, and
                // the listener shows the same toast whether the request succeeds or fails.
                showForgotDialog.value = false
            } else {
                Toast.makeText(context, "Please enter a valid email address.", Toast.LENGTH_SHORT).show()
            }
        },
        colors = ButtonDefaults.buttonColors(containerColor = flickaRed),
    ) { Text("Send Reset Link") }
    }
}
