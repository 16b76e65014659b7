/*
 * Shows a full-screen checkout dialog that records a pending order in Firestore, opens a web
 * payment flow, and then asks a backend to verify and fulfill the payment. On first composition a
 * LaunchedEffect writes the order and stores its document id in generatedRef. That id becomes both
 * the payment reference given to PaystackWebCheckoutDialog and the orderId sent to the backend, so
 * the order must exist before the user pays for the two to match. When the web dialog reports
 * success, handlePaymentSuccess runs fulfillOrderInBackend, which posts the reference with a fresh
 * Firebase ID token and retries on some statuses. The isProcessing, paymentSuccess and
 * paymentError states decide which of the checkout, success or error panels the card shows.
 */
package buzz.flicka.app.ui.purchase

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import buzz.flicka.app.FlickaApplication
import buzz.flicka.app.R
import buzz.flicka.app.core.notification.FlickaNotificationManager
import buzz.flicka.app.ui.common.isReducedMotionEnabled
import buzz.flicka.app.ui.theme.FlickaDark
import com.airbnb.lottie.compose.LottieAnimation
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.LottieConstants
import com.airbnb.lottie.compose.rememberLottieComposition
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import nl.dionsegijn.konfetti.compose.KonfettiView
import nl.dionsegijn.konfetti.core.Party
import nl.dionsegijn.konfetti.core.Position
import nl.dionsegijn.konfetti.core.emitter.Emitter
import org.json.JSONObject

/**
 * Reads the backend base URL from the JVM system property and strips any trailing slashes, so
 * appending "/api/..." never yields a double slash. If the property is unset, the built-in default
 * is used. The value is read once, when this file's top-level properties are initialized.
 */
private val CLOUDFLARE_WORKER_BASE = System.getProperty("flicka.backend.url")?.trimEnd('/') ?: "https://payments-api.example"
/**
 * The public key is passed only to PaystackWebCheckoutDialog and is never sent to the fulfillment
 * backend.
 */
private const val PAYSTACK_PUBLIC_KEY = "YOUR_PAYSTACK_PUBLIC_KEY"

/**
 * Renders the whole checkout flow for one item. onDismiss is called only while no verification is
 * running and no success has been recorded. onSuccess is wired only to the "Continue Watching"
 * button, so the caller stays responsible for removing the dialog after success. amountKes is
 * shown as is and passed unchanged to the web checkout.
 */
@Composable
fun PaystackCheckoutDialog(
    amountKes: Int,
    contentId: String,
    contentType: String,
    contentTitle: String,
    planId: String? = null, // for subscriptions
    cornerRadius: Int = 24,
    onDismiss: () -> Unit,
    onSuccess: () -> Unit
) {
    // This scope is tied to the composition, so a verification launched from it is cancelled if
    // the dialog leaves composition before the backend answers.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // The user is read again on each recomposition. Null means signed out, which skips the
    // Firestore order and makes verification fail later with a sign-in message.
    val currentUser = FirebaseAuth.getInstance().currentUser

    // While true, back press, the back button and onDismissRequest cannot close the dialog.
    val isProcessing = remember { mutableStateOf(false) }
    // Set only to true in the code shown here. Once set, the success panel stays and dismissal
    // through onDismiss is blocked for the rest of the dialog's life.
    val paymentSuccess = remember { mutableStateOf(false) }
    // A non-null value selects the error panel. "Try Again" clears it back to null.
    val paymentError = remember { mutableStateOf<String?>(null) }
    // Stays null until the LaunchedEffect finishes. Readers fall back to a fresh "flk_<millis>"
    // value while it is null.
    val generatedRef = remember { mutableStateOf<String?>(null) }

    // Computed once per context. When true, static icons replace every Lottie animation and the
    // confetti.
    val reducedMotion = remember(context) { isReducedMotionEnabled(context) }
    val waitingComposition by rememberLottieComposition(LottieCompositionSpec.RawRes(R.raw.payment_waiting))
    val successComposition by rememberLottieComposition(LottieCompositionSpec.RawRes(R.raw.payment_success))
    val failureComposition by rememberLottieComposition(LottieCompositionSpec.RawRes(R.raw.payment_failure))

    // Defines one burst of at most 50 particles emitted over 1500 ms in all directions (spread
    // 360), from a point half way across and 35% down the view. It is remembered so the same list
    // instance is passed on each recomposition.
    val confettiParties = remember {
        listOf(
            Party(
                speed = 8f,
                maxSpeed = 24f,
                damping = 0.9f,
                spread = 360,
                colors = listOf(0xE50914, 0xF5C518, 0xFFFFFF, 0x46D369),
                position = Position.Relative(0.5, 0.35),
                emitter = Emitter(duration = 1500L, TimeUnit.MILLISECONDS).max(50)
            )
        )
    }

    // Initial pending order creation in Firestore
    LaunchedEffect(Unit) {
        // Signed-out users get a local reference of "flk_" plus the current epoch millis, and no
        // Firestore document is written.
        if (currentUser == null) {
            generatedRef.value = "flk_${System.currentTimeMillis()}"
            return@LaunchedEffect
        }

        try {
            val firestore = FirebaseFirestore.getInstance()
            // The order starts as pending with no payment reference and paystackVerified false.
            // Both timestamps are filled in by the server. A null planId is stored as an explicit
            // null field.
            val orderTemplate = hashMapOf<String, Any?>(
                "userId" to currentUser.uid,
                "userEmail" to (currentUser.email ?: ""),
                "contentId" to contentId,
                "contentType" to contentType,
                "contentTitle" to contentTitle,
                "planId" to planId,
                "amount" to amountKes,
                "currency" to "KES",
                "status" to "pending",
                "paystackReference" to null,
                "paystackVerified" to false,
                "createdAt" to FieldValue.serverTimestamp(),
                "updatedAt" to FieldValue.serverTimestamp()
            )
            val docRef = firestore.collection("orders").add(orderTemplate).await()
            generatedRef.value = docRef.id
        } catch (e: Exception) {
            // Any failure, such as a rules rejection or a network error, falls back to a timestamp
            // id so checkout can still proceed. No order document exists under that id.
            generatedRef.value = "flk_${System.currentTimeMillis()}" // Fallback order ID
        }
    }

    // dismissOnBackPress is recomputed from isProcessing on every recomposition. Outside clicks
    // never dismiss, and platform default width is disabled so the Surface can fill the screen.
    Dialog(
        onDismissRequest = {
            if (!isProcessing.value && !paymentSuccess.value) onDismiss()
        },
        properties = DialogProperties(
            dismissOnBackPress = !isProcessing.value,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false
        )
    ) {
        Surface(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding(),
            color = FlickaDark
        ) {
            // Lives inside the dialog's content and controls whether the web checkout dialog is
            // layered on top.
            val showRedirectBrowser = remember { mutableStateOf(false) }

            // Payment verification
            val handlePaymentSuccess: (String) -> Unit = { reference ->
                isProcessing.value = true
                scope.launch {
                    // If order creation has not finished yet, a new timestamp id is built here. It
                    // is independent of whatever reference the web dialog was given.
                    val orderId = generatedRef.value ?: "flk_${System.currentTimeMillis()}"
                    // Suspends while fulfillOrderInBackend works on the IO dispatcher. The state
                    // writes below then resume on the scope's context.
                    val fulfillment = fulfillOrderInBackend(
                        orderId = orderId,
                        reference = reference,
                        user = currentUser,
                        contentId = contentId,
                        contentType = contentType,
                        contentTitle = contentTitle,
                        planId = planId
                    )

                    // Cleared before the result is inspected, so both outcomes end the busy state.
                    // On success, paymentSuccess then takes over blocking dismissal.
                    isProcessing.value = false
                    if (fulfillment.isSuccess) {
                        paymentSuccess.value = true
                    } else {
                        // fulfillOrderInBackend builds every failure with a message, so the
                        // fallback text applies only if that message is null.
                        paymentError.value = fulfillment.exceptionOrNull()?.message ?: "Payment verification failed."
                    }
                }
            }

            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(FlickaDark),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                // Top Back Navbar
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 16.dp, bottom = 8.dp, start = 8.dp, end = 16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Uses the same guard as onDismissRequest, so the back arrow does nothing
                    // while verifying or after success.
                    IconButton(
                        onClick = { if (!isProcessing.value && !paymentSuccess.value) onDismiss() }
                    ) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "Back to Library/Hub",
                            tint = Color.White
                        )
                    }
                    Spacer(modifier = Modifier.width(4.dp))
                    Text(
                        text = if (paymentSuccess.value) "🎉 Success" else "🔒 Secure Checkout",
                        color = Color.White,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium
                    )
                }

                // Glowing checkout card
                Card(
                    modifier = Modifier
                        .fillMaxWidth(0.92f)
                        .widthIn(max = 440.dp)
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    shape = RoundedCornerShape(24.dp),
                    colors = CardDefaults.cardColors(containerColor = Color(0xFF141414)),
                    border = BorderStroke(1.dp, Color.White.copy(alpha = 0.12f)),
                    elevation = CardDefaults.cardElevation(defaultElevation = 24.dp)
                ) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(24.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // The panels are chosen in priority order: success first, then error, then
                        // the checkout screen. A stale error can never hide a success.
                        if (paymentSuccess.value) {
                            // Success animation and confetti
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(200.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                // With reduced motion, a static check icon replaces both the
                                // animation and the confetti.
                                if (reducedMotion) {
                                    Icon(
                                        imageVector = Icons.Default.CheckCircle,
                                        contentDescription = "Payment Success",
                                        tint = Color(0xFF4CAF50),
                                        modifier = Modifier.size(96.dp)
                                    )
                                } else {
                                    // Plays the success animation once. KonfettiView is declared
                                    // after it in the Box, so the confetti draws on top.
                                    LottieAnimation(
                                        composition = successComposition,
                                        iterations = 1,
                                        modifier = Modifier.fillMaxSize()
                                    )
                                    KonfettiView(
                                        modifier = Modifier.fillMaxSize(),
                                        parties = confettiParties
                                    )
                                }
                            }

                            Text(
                                text = "Verified & Unlocked! 🎬",
                                style = MaterialTheme.typography.headlineSmall,
                                color = Color.White,
                                fontWeight = FontWeight.Bold,
                                textAlign = TextAlign.Center
                            )

                            Spacer(modifier = Modifier.height(12.dp))

                            Text(
                                text = "Your transaction has been verified on the edge! The item has been successfully added to your library. Enjoy your movie watching!",
                                style = MaterialTheme.typography.bodyMedium,
                                color = Color.White.copy(alpha = 0.75f),
                                textAlign = TextAlign.Center
                            )

                            Spacer(modifier = Modifier.height(24.dp))

                            // This is the only place onSuccess is called. The caller learns of
                            // success only when the user taps this button.
                            Button(
                                onClick = onSuccess,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(50.dp),
                                shape = RoundedCornerShape(25.dp),
                                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF4CAF50), contentColor = Color.White)
                            ) {
                                Text("Continue Watching", fontWeight = FontWeight.Bold, fontSize = 16.sp)
                            }
                        } else if (paymentError.value != null) {
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(140.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                if (reducedMotion) {
                                    Icon(
                                        imageVector = Icons.Default.Info,
                                        contentDescription = null,
                                        tint = Color(0xFFFF9800),
                                        modifier = Modifier.size(64.dp)
                                    )
                                } else {
                                    LottieAnimation(
                                        composition = failureComposition,
                                        iterations = LottieConstants.IterateForever,
                                        modifier = Modifier.fillMaxSize()
                                    )
                                }
                            }

                            Text(
                                text = "Verification Issue",
                                color = Color.White,
                                fontWeight = FontWeight.Bold,
                                style = MaterialTheme.typography.titleLarge
                            )
                            Spacer(modifier = Modifier.height(8.dp))
                            // The value is non-null here because this branch is entered only when
                            // paymentError is non-null, and it is read in the same composition
                            // pass.
                            Text(
                                text = paymentError.value!!,
                                color = Color.White.copy(alpha = 0.65f),
                                textAlign = TextAlign.Center,
                                style = MaterialTheme.typography.bodyMedium
                            )
                            Spacer(modifier = Modifier.height(24.dp))
                            // Clearing the error returns to the checkout panel. Paying again
                            // reuses the same generatedRef as the reference.
                            Button(
                                onClick = { paymentError.value = null },
                                modifier = Modifier.fillMaxWidth().height(50.dp),
                                shape = RoundedCornerShape(25.dp),
                                colors = ButtonDefaults.buttonColors(containerColor = Color.White, contentColor = Color.Black)
                            ) {
                                Text("Try Again", fontWeight = FontWeight.Bold)
                            }
                        } else {
                            // Checkout screen
                            Text(
                                text = "Support Reelway",
                                style = MaterialTheme.typography.titleSmall,
                                color = Color(0xFF90CAF9),
                                fontWeight = FontWeight.ExtraBold
                            )
                            Spacer(modifier = Modifier.height(4.dp))
                            Text(
                                text = contentTitle,
                                style = MaterialTheme.typography.headlineSmall,
                                color = Color.White,
                                fontWeight = FontWeight.Bold,
                                textAlign = TextAlign.Center
                            )

                            Spacer(modifier = Modifier.height(12.dp))

                            // Price review row
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clip(RoundedCornerShape(12.dp))
                                    .background(Color.White.copy(alpha = 0.05f))
                                    .padding(horizontal = 16.dp, vertical = 12.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.SpaceBetween
                            ) {
                                Text(
                                    text = "Amount:",
                                    color = Color.White.copy(alpha = 0.65f),
                                    fontWeight = FontWeight.SemiBold
                                )
                                // Shows the whole-shilling integer as is. For example, 150 renders
                                // as "KES 150" with no decimal places.
                                Text(
                                    text = "KES $amountKes",
                                    color = Color(0xFFFFD700),
                                    fontWeight = FontWeight.ExtraBold,
                                    style = MaterialTheme.typography.titleLarge
                                )
                            }

                            Spacer(modifier = Modifier.height(16.dp))

                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(180.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                if (reducedMotion) {
                                    Icon(
                                        imageVector = Icons.Default.Lock,
                                        contentDescription = "Waiting",
                                        tint = Color.White.copy(alpha = 0.4f),
                                        modifier = Modifier.size(64.dp)
                                    )
                                } else {
                                    LottieAnimation(
                                        composition = waitingComposition,
                                        iterations = LottieConstants.IterateForever,
                                        modifier = Modifier.fillMaxSize()
                                    )
                                }
                            }

                            // The button below only sets showRedirectBrowser. The payment itself
                            // happens in the web dialog rendered after the Column.
                            Spacer(modifier = Modifier.height(12.dp))

                            // ============= REDIRECTION ONLY OPTION =============
                            Button(
                                onClick = { showRedirectBrowser.value = true },
                                modifier = Modifier.fillMaxWidth().height(54.dp),
                                shape = RoundedCornerShape(27.dp),
                                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFE50914), contentColor = Color.White)
                            ) {
                                Text("Pay with Mobile Money / Card", fontWeight = FontWeight.ExtraBold, fontSize = 16.sp)
                            }
                        }
                    }
                }
            }

            // Render Redirection Payment Browser (Web redirect fallback)
            if (showRedirectBrowser.value) {
                // Shown on top of this dialog while the flag is set. Signed-out users get the
                // fallback email, and the reference falls back to a timestamp id if the order id
                // is not ready yet. On success the web dialog is hidden first, then verification
                // starts with the reference it returned.
                PaystackWebCheckoutDialog(
                    amountKes = amountKes,
                    paystackKey = PAYSTACK_PUBLIC_KEY,
                    email = currentUser?.email ?: "guest@checkout.example",
                    reference = generatedRef.value ?: "flk_${System.currentTimeMillis()}",
                    onDismiss = { showRedirectBrowser.value = false },
                    onSuccess = { ref ->
                        showRedirectBrowser.value = false
                        handlePaymentSuccess(ref)
                    }
                )
            }
        }
    }
}

/**
 * Verifies and fulfills a payment on the IO dispatcher. It returns a failure without any network
 * call if the user is null or no ID token can be obtained. Otherwise it picks the endpoint from
 * contentType and posts the JSON payload up to three times. It returns success on the first
 * accepted 2xx response and otherwise a failure carrying the last error message.
 */
private suspend fun fulfillOrderInBackend(
    orderId: String,
    reference: String,
    user: FirebaseUser?,
    contentId: String,
    contentType: String,
    contentTitle: String,
    planId: String?
): Result<Unit> = withContext(Dispatchers.IO) {
    if (user == null) {
        return@withContext Result.failure(IllegalStateException("Sign in required to verify payment."))
    }

    val authToken = try {
        // Passing true forces a token refresh, so the backend receives a current token. Any
        // exception here ends the call before any HTTP request is made.
        user.getIdToken(true).await().token
    } catch (e: Exception) {
        return@withContext Result.failure(IllegalStateException("Authentication failed: ${e.message}"))
    }
    if (authToken.isNullOrBlank()) {
        return@withContext Result.failure(IllegalStateException("Missing auth token for verification."))
    }

    // Only the exact string "subscription" routes to the subscription endpoint. Every other
    // contentType goes to the orders endpoint.
    val endpoint = if (contentType == "subscription") {
        "$CLOUDFLARE_WORKER_BASE/api/subscriptions/fulfill"
    } else {
        "$CLOUDFLARE_WORKER_BASE/api/orders/fulfill"
    }

    // The planId key is left out entirely when null rather than sent as a JSON null. contentTitle
    // is not included in the payload.
    val payload = JSONObject().apply {
        put("reference", reference)
        put("orderId", orderId)
        put("contentId", contentId)
        put("contentType", contentType)
        planId?.let { put("planId", it) }
    }.toString()

    // Holds the message from the most recent failed attempt and is returned if the loop runs out.
    var lastError = "Payment verification failed."
    // The attempts are numbered 0, 1 and 2, and each one opens a fresh connection.
    repeat(3) { attempt ->
        try {
            // Each attempt allows 15 s to connect and 20 s to read. doOutput must be set before
            // the body is written.
            val connection = (URL(endpoint).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 15_000
                readTimeout = 20_000
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Authorization", "Bearer $authToken")
                doOutput = true
            }

            // The use block closes the output stream after writing the UTF-8 body.
            connection.outputStream.use { stream ->
                stream.write(payload.toByteArray(Charsets.UTF_8))
            }

            // Reading responseCode completes the request. I/O errors at this point are caught
            // below and count as a retryable attempt.
            val statusCode = connection.responseCode
            // HttpURLConnection exposes non-2xx bodies only through errorStream, which can be
            // null. The safe calls and orEmpty turn that case into an empty body.
            val stream = if (statusCode in 200..299) connection.inputStream else connection.errorStream
            val responseBody = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            // An empty or non-JSON body yields null here instead of throwing.
            val parsed = runCatching { JSONObject(responseBody) }.getOrNull()

            // Success needs a 2xx status and an "ok" field that is not false. A 200 with no body
            // or no "ok" field counts as success, while a 200 with {"ok":false} falls through to
            // the error path.
            if (statusCode in 200..299 && (parsed?.optBoolean("ok", true) != false)) {
                try {
                    val title = if (contentType == "subscription") "🌟 VIP Pass Activated!" else "🎬 Movie Unlocked!"
                    val body = if (contentType == "subscription") {
                        "Your subscription pass is active. Enjoy unlimited streaming!"
                    } else {
                        "\"$contentTitle\" is now unlocked in your library. Enjoy watching!"
                    }
                    // The notification is best effort. Any exception is swallowed, so it can never
                    // turn a verified payment into a failure result.
                    FlickaNotificationManager.showSystemNotification(
                        context = FlickaApplication.instance,
                        title = title,
                        body = body,
                        route = "notifications"
                    )
                } catch (e: Exception) {
                    // ignore notification error
                }
                return@withContext Result.success(Unit)
            }

            // Prefers a non-blank "error" string from the backend. Otherwise it uses a status
            // text, for example "Verification error (500)".
            lastError = parsed?.optString("error")
                ?.takeIf { it.isNotBlank() }
                ?: "Verification error ($statusCode)"

            // Only 202 Accepted and 503 Service Unavailable count as transient and worth retrying.
            val shouldRetry = statusCode == HttpURLConnection.HTTP_ACCEPTED ||
                statusCode == HttpURLConnection.HTTP_UNAVAILABLE

            // For example, a 202 on attempts 0 and 1 waits 2 s each time, and a 202 on attempt 2
            // returns a failure. Any other non-2xx status returns a failure at once without
            // retrying.
            if (shouldRetry && attempt < 2) {
                delay(2_000)
            } else {
                return@withContext Result.failure(IllegalStateException(lastError))
            }
        } catch (error: Exception) {
            // Exceptions such as timeouts or refused connections are retried after 1.5 s. After
            // the third attempt there is no delay and the loop simply ends.
            lastError = error.message ?: "Network error during verification"
            if (attempt < 2) delay(1_500)
        }
    }

    // Reached only when the final attempt threw, because every other outcome returns from inside
    // the loop.
    Result.failure(IllegalStateException(lastError))
}
