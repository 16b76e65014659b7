/*
 * Looks up the pairing once per code and pairingId, then shows one of five states in a fixed
 * order: loading, error, linked, signed out, or an approve prompt. The lookup sets either
 * deviceName or error. Approving gets the user's ID token and sends code and pairingId with it.
 * The result sets linked or error, and the next recomposition switches the state shown. All state
 * is local to this composable, and both network calls write the same error.
 */
package buzz.flicka.app.ui.tvpair

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import buzz.flicka.app.core.network.NetworkClient
import buzz.flicka.app.ui.theme.flickaDark
import buzz.flicka.app.ui.theme.netflixRed
import buzz.flicka.app.ui.theme.textPrimary
import buzz.flicka.app.ui.theme.textSecondary
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * Approves a TV's pairing request on this phone: shows the TV that asks (api/tv/pair/info) and
 * links it to the signed-in account (api/tv/pair/link). A signed-out user is sent to sign in.
 */
@Composable
fun TVPairApprovalScreen(
    code: String,
    pairingId: String,
    onHome: () -> Unit,
    onBack: () -> Unit,
    onSignIn: () -> Unit
) {
    val scope = rememberCoroutineScope()
    // Read during composition and not observed. A sign-in that happens while this screen is
    // showing is only seen on a later recomposition.
    val user = FirebaseAuth.getInstance().currentUser
    var isLoading by remember { mutableStateOf(true) }
    var deviceName by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var isLinking by remember { mutableStateOf(false) }
    var linked by remember { mutableStateOf(false) }

    // Keyed on code and pairingId, so a change to either restarts the lookup and first clears any
    // old error.
    LaunchedEffect(code, pairingId) {
        isLoading = true
        error = null
        try {
            // Retrofit's body() is null for a non-2xx response, so an HTTP error leads to the
            // invalid-or-expired message below.
            val info = NetworkClient.apiService.getTVPairInfo(code, pairingId).body()
            if (info?.ok == true) {
                // A missing name falls back to "Flicka TV", so later messages never print "null".
                deviceName = info.deviceName ?: "Flicka TV"
            } else {
                // Only status "linked" gets the already-used wording. Every other failure,
                // including a null body, is reported as invalid or expired.
                error = if (info?.status == "linked") "This TV code has already been used." else "This TV code is invalid or has expired."
            }
        } catch (e: Exception) {
            // Any exception from the call, whether network or parsing, shows the same connection
            // message.
            error = "Could not reach Flicka. Check your connection."
        }
        // Runs after both the success path and a caught error, so the spinner is replaced either
        // way.
        isLoading = false
    }

    Column(
        modifier = Modifier.fillMaxSize().background(flickaDark).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Icon(Icons.Filled.Tv, contentDescription = null, tint = netflixRed, modifier = Modifier.size(64.dp))
        Spacer(modifier = Modifier.height(16.dp))
        Text("Connect a TV", color = textPrimary, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
        if (code.isNotBlank()) {
            Text("Code $code", color = textSecondary, fontSize = 13.sp)
        }
        Spacer(modifier = Modifier.height(24.dp))
        // Branch order decides the screen. The error branch comes before linked, so a failed
        // approve replaces the prompt with the error and Go Back.
        when {
            isLoading -> CircularProgressIndicator(color = netflixRed)
            error != null -> {
                // This branch is entered only with error set. The !! is needed because a delegated
                // var cannot be smart-cast.
                Text(error!!, color = netflixRed, textAlign = TextAlign.Center)
                Spacer(modifier = Modifier.height(16.dp))
                Button(onClick = onBack, colors = ButtonDefaults.buttonColors(containerColor = netflixRed)) { Text("Go Back") }
            }
            // The branches from here on are reached only after a lookup with ok true, which set
            // deviceName, so these messages show a name.
            linked -> {
                Text("$deviceName is now connected to your account.", color = textPrimary, textAlign = TextAlign.Center)
                Spacer(modifier = Modifier.height(16.dp))
                Button(onClick = onHome, colors = ButtonDefaults.buttonColors(containerColor = netflixRed)) { Text("Go Home") }
            }
            user == null -> {
                Text("Sign in to connect $deviceName.", color = textPrimary, textAlign = TextAlign.Center)
                Spacer(modifier = Modifier.height(16.dp))
                Button(onClick = onSignIn, colors = ButtonDefaults.buttonColors(containerColor = netflixRed)) { Text("Sign In") }
            }
            else -> {
                Text("Allow $deviceName to use your Flicka account?", color = textPrimary, textAlign = TextAlign.Center)
                Spacer(modifier = Modifier.height(16.dp))
                Button(
                    onClick = {
                        isLinking = true
                        scope.launch {
                            try {
                                // getIdToken(false) reuses the cached token unless it has expired,
                                // and await suspends until the Firebase task completes.
                                val token = user.getIdToken(false).await().token
                                val response = NetworkClient.apiService.approveTVPairing(
                                    "Bearer $token",
                                    mapOf("code" to code, "pairingId" to pairingId)
                                )
                                // Both HTTP success and an "ok" value equal to true are required.
                                // A missing key or a non-boolean value counts as a failure.
                                if (response.isSuccessful && response.body()?.get("ok") == true) {
                                    linked = true
                                } else {
                                    // A rejected approval reuses the lookup's wording. Through the
                                    // branch order, it swaps the prompt for the error screen.
                                    error = "This TV code is invalid or has expired."
                                }
                            } catch (e: Exception) {
                                error = "Could not reach Flicka. Check your connection."
                            }
                            // Reset on both paths, so the button is enabled again if the prompt
                            // stays on screen.
                            isLinking = false
                        }
                    },
                    enabled = !isLinking,
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = netflixRed)
                ) {
                    Text(if (isLinking) "Connecting..." else "Approve")
                }
                // Cancel makes no server call and only goes back.
                TextButton(onClick = onBack) { Text("Cancel", color = textSecondary) }
            }
        }
    }
}
