package buzz.flicka.app.ui.auth

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import buzz.flicka.app.R
import buzz.flicka.app.ui.referral.ReferralPromptDialog
import buzz.flicka.app.ui.theme.flickaDark
import buzz.flicka.app.ui.theme.flickaGreen
import buzz.flicka.app.ui.theme.flickaRed
import buzz.flicka.app.ui.theme.flickaSurface
import buzz.flicka.app.ui.theme.textPrimary
import buzz.flicka.app.ui.theme.textSecondary
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.launch

/**
 * Email sign-in and sign-up, forgot password and Google sign-in. After a success the backend
 * decides whether the referral prompt shows before [onAuthenticated] runs.
 */
@Composable
fun AuthScreen(
    isSignUp: Boolean,
    onAuthenticated: () -> Unit,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val auth = remember { FirebaseAuth.getInstance() }

    val signUpMode = remember { mutableStateOf(isSignUp) }
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val referralCode = remember { mutableStateOf("") }
    val passwordVisible = remember { mutableStateOf(false) }
    val isLoading = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf("") }
    val successMessage = remember { mutableStateOf("") }
    val showForgotDialog = remember { mutableStateOf(false) }
    val forgotEmail = remember { mutableStateOf("") }
    val showReferralPrompt = remember { mutableStateOf(false) }

    val checkReferralEligibilityAndFinish: () -> Unit = {
        scope.launch { referralEligibilityCheck(auth, onAuthenticated, isLoading, showReferralPrompt) }
    }

    val googleLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        // A cancelled or failed Google result carries no ID token.
        val idToken = try {
            GoogleSignIn.getSignedInAccountFromIntent(result.data).getResult(ApiException::class.java)?.idToken
        } catch (e: ApiException) {
            null
        }
        if (idToken.isNullOrBlank()) {
            isLoading.value = false
            errorMessage.value = "Google sign in failed. Please try again."
        } else {
            scope.launch { signInWithGoogle(idToken, auth, checkReferralEligibilityAndFinish, isLoading, errorMessage) }
        }
    }

    Box(modifier = Modifier.fillMaxSize().background(flickaDark)) {
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            IconButton(onClick = onDismiss, modifier = Modifier.align(Alignment.End)) {
                Icon(Icons.Default.Close, contentDescription = "Close", tint = textPrimary)
            }
            Text(
                text = if (signUpMode.value) "Create your account" else "Welcome back",
                color = textPrimary, fontSize = 24.sp, fontWeight = FontWeight.Bold
            )
            OutlinedTextField(
                value = email.value,
                onValueChange = { email.value = it },
                label = { Text("Email") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                modifier = Modifier.fillMaxWidth()
            )
            OutlinedTextField(
                value = password.value,
                onValueChange = { password.value = it },
                label = { Text("Password") },
                singleLine = true,
                visualTransformation = if (passwordVisible.value) VisualTransformation.None else PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                trailingIcon = {
                    IconButton(onClick = { passwordVisible.value = !passwordVisible.value }) {
                        PasswordVisibilityToggleIcon(passwordVisible)
                    }
                },
                modifier = Modifier.fillMaxWidth()
            )
            if (signUpMode.value) {
                OutlinedTextField(
                    value = referralCode.value,
                    onValueChange = { referralCode.value = it },
                    label = { Text("Referral code (optional)") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
            }
            if (errorMessage.value.isNotBlank()) {
                Text(errorMessage.value, color = flickaRed, fontSize = 13.sp)
            }
            if (successMessage.value.isNotBlank()) {
                Text(successMessage.value, color = flickaGreen, fontSize = 13.sp)
            }
            Button(
                onClick = {
                    val trimmedEmail = email.value.trim()
                    errorMessage.value = ""
                    successMessage.value = ""
                    if (trimmedEmail.isEmpty() || password.value.isEmpty()) {
                        errorMessage.value = "Please enter your email and password."
                    } else {
                        isLoading.value = true
                        scope.launch {
                            submitAuth(auth, trimmedEmail, checkReferralEligibilityAndFinish, signUpMode, password,
                                referralCode, successMessage, isLoading, errorMessage)
                        }
                    }
                },
                enabled = !isLoading.value,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = flickaRed),
                modifier = Modifier.fillMaxWidth().height(50.dp)
            ) {
                AuthButtonContent(isLoading, signUpMode)
            }
            if (!signUpMode.value) {
                TextButton(onClick = {
                    forgotEmail.value = email.value.trim()
                    showForgotDialog.value = true
                }) { Text("Forgot password?", color = textSecondary) }
            }
            OutlinedButton(
                onClick = {
                    errorMessage.value = ""
                    isLoading.value = true
                    val options = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestIdToken(context.getString(R.string.default_web_client_id))
                        .requestEmail()
                        .build()
                    googleLauncher.launch(GoogleSignIn.getClient(context, options).signInIntent)
                },
                enabled = !isLoading.value,
                shape = RoundedCornerShape(12.dp),
                modifier = Modifier.fillMaxWidth().height(50.dp)
            ) { Text("Continue with Google", color = textPrimary) }
            TextButton(onClick = {
                signUpMode.value = !signUpMode.value
                errorMessage.value = ""
            }) {
                Text(
                    if (signUpMode.value) "Already have an account? Sign In" else "Don't have an account? Sign up now",
                    color = textSecondary
                )
            }
        }
    }

    if (showForgotDialog.value) {
        AlertDialog(
            onDismissRequest = { showForgotDialog.value = false },
            title = { Text("Reset password") },
            text = {
                OutlinedTextField(
                    value = forgotEmail.value,
                    onValueChange = { forgotEmail.value = it },
                    label = { Text("Email") },
                    singleLine = true
                )
            },
            confirmButton = { AuthScreenForgotButton(context, forgotEmail, showForgotDialog)() },
            dismissButton = { TextButton(onClick = { showForgotDialog.value = false }) { Text("Cancel") } },
            containerColor = flickaSurface
        )
    }

    if (showReferralPrompt.value) {
        ReferralPromptDialog(
            onDismissRequest = {
                showReferralPrompt.value = false
                onAuthenticated()
            },
            onSuccess = {
                Toast.makeText(context, context.getString(R.string.referral_success), Toast.LENGTH_SHORT).show()
                showReferralPrompt.value = false
                onAuthenticated()
            }
        )
    }
}
