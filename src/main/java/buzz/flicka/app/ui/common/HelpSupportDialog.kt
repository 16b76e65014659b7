/*
 * Shows a full-screen help and support sheet whose chat sends each question to Firestore and
 * answers it locally after a short delay. HelpSupportDialog owns all UI state (tab, expanded FAQ,
 * input text, typing flag, message list) and passes the holders to HelpSupportDialogContent, where
 * sendMessage changes them. The dialog also measures keyboard and navigation-bar heights in two
 * ways, through window insets and a global layout listener, and turns the larger reading into the
 * sheet's bottom padding. Scrolling is driven by effects keyed on message count, typing state and
 * keyboard height, plus coroutines launched from sendMessage in the same remembered scope.
 */
package buzz.flicka.app.ui.common

import android.graphics.Rect
import android.view.ViewTreeObserver
import android.view.WindowManager
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import buzz.flicka.app.ui.theme.FlickaDark
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun HelpSupportDialog(onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Remembered so one formatter serves the greeting and every later message; the pattern gives
    // times like "3:07 PM" in English locales.
    val dateTimeFormat = remember { SimpleDateFormat("h:mm a", Locale.getDefault()) }

    val selectedTab = remember { mutableIntStateOf(0) }
    // -1 is below every index of FAQS, so at the start it matches no entry.
    val expandedFaqIndex = remember { mutableIntStateOf(-1) }

    // Chat system states
    val inputText = remember { mutableStateOf("") }
    val isTyping = remember { mutableStateOf(false) }
    val chatListState = rememberLazyListState()

    val firebaseAuth = FirebaseAuth.getInstance()
    // Read again on each recomposition rather than remembered; a signed-out user or one without an
    // email gets "Guest".
    val currentUser = firebaseAuth.currentUser
    val userEmail = currentUser?.email ?: "Guest"

    // Initial greeting from the admin
    val initialTime = remember { System.currentTimeMillis() }
    // The list starts with the greeting, so it is never empty after this point; it lasts across
    // recompositions but not past the dialog leaving composition.
    val messages = remember {
        mutableStateListOf(
            ChatMessage(
                sender = "Flicka Admin",
                text = "Hello! Welcome to Flicka Support Desk. I'm connected to the admin system. How can we assist you with streaming, M-Pesa payments, downloads, or movie requests today?",
                timestamp = initialTime,
                dateTime = dateTimeFormat.format(Date(initialTime)),
                isFromUser = false
            )
        )
    }

    // Scroll to the latest message, or past it to the typing bubble
    LaunchedEffect(messages.size, isTyping.value) {
        // With 3 messages this targets index 3 while typing and index 2 otherwise; a new count or
        // typing change relaunches the effect and cancels the scroll in progress.
        val targetItemIndex = if (isTyping.value) {
            messages.size
        } else {
            (messages.size - 1).coerceAtLeast(0)
        }
        if (messages.isNotEmpty()) {
            chatListState.animateScrollToItem(targetItemIndex)
        }
    }

    // Ensure the user is automatically taken to the bottom (latest message) when session begins
    LaunchedEffect(Unit) {
        // Runs once on first composition and jumps without animation, unlike the animated scroll
        // in the effect above.
        if (messages.isNotEmpty()) {
            chatListState.scrollToItem(messages.size - 1)
        }
    }

    // Without the platform default width the dialog spans the whole screen, and with
    // decorFitsSystemWindows off its content can draw behind the system bars.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false
        )
    ) {
        val density = LocalDensity.current
        var measuredImeDp by remember { mutableStateOf(0.dp) }
        var measuredSystemNavBarDp by remember { mutableStateOf(28.dp) }
        val currentView = LocalView.current

        // Force info near bottom edge and avoid keyboard overlap struggles by:
        // 1. Enabling full window edge-to-edge and adjustResize mode
        // 2. Installing GlobalLayoutListener to compute exact keyboard height for auto-scrolling
        DisposableEffect(currentView, density) {
            // Walks up the parent chain until it finds the dialog's window root; the sequence ends
            // at a null parent, and if nothing matches the window setup is skipped but the layout
            // listener below is still installed.
            val wProvider = generateSequence(currentView.parent) { it.parent }
                .firstOrNull { it is DialogWindowProvider } as? DialogWindowProvider
            val window = wProvider?.window
            if (window != null) {
                WindowCompat.setDecorFitsSystemWindows(window, false)
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
                window.statusBarColor = android.graphics.Color.TRANSPARENT
                window.navigationBarColor = android.graphics.Color.TRANSPARENT

                // Listen for system window insets updates (keyboard and navigation bar heights)
                ViewCompat.setOnApplyWindowInsetsListener(window.decorView) { _, insets ->
                    val imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime())
                    val systemNavInsets = insets.getInsets(WindowInsetsCompat.Type.navigationBars())

                    // Only positive readings are stored, so a closing keyboard does not reset
                    // measuredImeDp here; the reset to 0.dp comes from the layout listener.
                    if (imeInsets.bottom > 0) {
                        measuredImeDp = with(density) { imeInsets.bottom.toDp() }
                    }
                    if (systemNavInsets.bottom > 0) {
                        // A 16dp gesture bar yields 28dp, while a 48dp button bar yields 48dp.
                        measuredSystemNavBarDp = maxOf(
                            with(density) { systemNavInsets.bottom.toDp() },
                            28.dp
                        )
                    }
                    // The insets are returned unchanged, not consumed.
                    insets
                }
                // Asks for an inset pass now so the listener fires without waiting for the next
                // system change.
                ViewCompat.requestApplyInsets(window.decorView)
            }

            // Global layout listener to capture dynamic keyboard shifts
            val layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
                val rect = Rect()
                currentView.getWindowVisibleDisplayFrame(rect)
                val screenHeight = currentView.rootView.height
                // With a 2400px root view and a visible frame ending at 1500px the gap is 900px,
                // above the 360px threshold, so it counts as a keyboard; a 130px gap from a
                // navigation bar stays under it and gives 0.dp.
                val keypadHeightPixels = screenHeight - rect.bottom
                
                // If the measured gap exceeds 15% of the screen height, keyboard is open
                if (keypadHeightPixels > screenHeight * 0.15) {
                    measuredImeDp = with(density) { keypadHeightPixels.toDp() }
                } else {
                    measuredImeDp = 0.dp
                }
            }
            currentView.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)

            // The layout listener is removed when the view or density changes or the dialog leaves
            // composition, so a new one is not stacked on the old.
            onDispose {
                currentView.viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
            }
        }

        // Compose's own reading of the keyboard and navigation-bar insets, compared with the
        // values measured above.
        val systemImeDp = WindowInsets.ime.asPaddingValues().calculateBottomPadding()
        val systemNavDp = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()

        // Take the larger of the measured and the system keyboard height
        val activeKeyboardHeight = maxOf(measuredImeDp, systemImeDp)

        // Automatically scroll the chat list down when the keyboard pops up
        LaunchedEffect(activeKeyboardHeight) {
            // The effect is keyed on the height, so each new value relaunches it and cancels any
            // scroll still running.
            if (activeKeyboardHeight > 0.dp && messages.isNotEmpty()) {
                chatListState.animateScrollToItem(messages.size - 1)
            }
        }

        // Bottom clearance logic: If keyboard is open, pad slightly more to look neat.
        // If keyboard is closed, ensure it is exactly a little bit above the system gesture navigation bar pill.
        val screenBottomClearance = if (activeKeyboardHeight > 0.dp) {
            activeKeyboardHeight + 44.dp // snug spacing above floating keypad
        } else {
            maxOf(measuredSystemNavBarDp, systemNavDp, 28.dp) + 24.dp // clear floating gesture navigation nav-bar
        }

        // A 75%-black scrim fills the screen, and statusBarsPadding keeps the bottom-aligned sheet
        // below the status bar.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.75f))
                .statusBarsPadding(),
            contentAlignment = Alignment.BottomCenter
        ) {
            // Main content card
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .fillMaxHeight(), // Full bottom-sheet height
                shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp),
                color = FlickaDark
            ) {
                // The same state holders go to sendMessage via the content, so changes made there
                // reach the effects above.
                HelpSupportDialogContent(
                    effectiveBottomPadding = screenBottomClearance,
                    onDismiss = onDismiss,
                    selectedTab = selectedTab,
                    userEmail = userEmail,
                    timeFormat = dateTimeFormat,
                    user = currentUser,
                    scope = scope,
                    chatListState = chatListState,
                    messages = messages,
                    inputText = inputText,
                    isTyping = isTyping,
                    context = context,
                    expandedFaqIndex = expandedFaqIndex
                )
            }
        }
    }
}

/**
 * Adds the trimmed question to the list, clears the input, starts a Firestore write, and launches
 * coroutines that scroll, show the typing flag and then append a keyword-based reply. Blank or
 * whitespace-only text returns at once and leaves the input untouched. Every coroutine runs in the
 * caller's scope, so if that scope is cancelled, as a remembered one is when the dialog closes,
 * the pending reply never arrives.
 */
internal fun sendMessage(
    userEmail: String,
    dateTimeFormat: SimpleDateFormat,
    messages: SnapshotStateList<ChatMessage>,
    currentUser: FirebaseUser?,
    scope: CoroutineScope,
    inputText: MutableState<String>,
    chatListState: LazyListState,
    isTyping: MutableState<Boolean>,
    text: String
) {
    val question = text.trim()
    if (question.isEmpty()) return

    // Add user message
    val now = System.currentTimeMillis()
    // Adding to the snapshot list is what makes the composition show the new message.
    messages.add(
        ChatMessage(
            sender = userEmail,
            text = question,
            timestamp = now,
            dateTime = dateTimeFormat.format(Date(now)),
            isFromUser = true
        )
    )
    
    // Clear input
    inputText.value = ""

    // Store the message in Firestore
    try {
        // add starts an asynchronous write whose result is not observed here; the catch covers
        // only exceptions thrown while starting it.
        val firestore = FirebaseFirestore.getInstance()
        // Signed-out users are stored as "anonymous", while the email field still carries "Guest"
        // from the caller.
        val userId = currentUser?.uid ?: "anonymous"
        val chatData = hashMapOf(
            "userId" to userId,
            "userEmail" to userEmail,
            "text" to question,
            "createdAt" to FieldValue.serverTimestamp(),
            "status" to "open"
        )
        // Each call adds a new document, so sending the same text twice stores two documents;
        // createdAt is filled in by the server, not the device clock.
        firestore.collection("support_messages").add(chatData)
    } catch (e: Exception) {
        // Ignored
    }

    // Scroll to bottom immediately
    scope.launch {
        // The short wait lets the list lay out the new item before scrolling to index
        // messages.size, one past the last message.
        delay(50)
        chatListState.animateScrollToItem(messages.size)
    }

    // Simulate admin responding via text after some delay
    scope.launch {
        // Timeline from the send: typing flag on at about 350 ms, off at about 1550 ms, then the
        // reply is added.
        delay(350)
        isTyping.value = true
        // In a job of its own: a newer scroll interrupts this one, which must not cancel the reply.
        launch { chatListState.animateScrollToItem(messages.size) }
        delay(1200) // Simulate typing time
        isTyping.value = false

        // Automated/Simulated answers based on question patterns
        val lowercaseQuestion = question.lowercase()
        // Branches are tested in order on substrings and the first match wins, so "download stuck"
        // gets the download answer, not the buffering one.
        val answer = when {
            lowercaseQuestion.contains("mpesa") || lowercaseQuestion.contains("m-pesa") || lowercaseQuestion.contains("pay") || lowercaseQuestion.contains("payment") -> {
                "If your M-Pesa payment was deducted but hasn't unlocked your movie, please reply with your M-Pesa Transaction ID (e.g., QJD78KLM) and our automated resolver will verify and unlock it within 60 seconds."
            }
            lowercaseQuestion.contains("download") || lowercaseQuestion.contains("offline") -> {
                "To download movies for offline viewing: tap 'Download Offline' on the movie page. Make sure you grant storage permissions and have at least 500MB free space on your device."
            }
            lowercaseQuestion.contains("request") || lowercaseQuestion.contains("dub") || lowercaseQuestion.contains("dj") -> {
                "Got your movie request! We've added it to our DJ translation queue for DJ Afro and DJ Smith. New dubbed releases are uploaded daily."
            }
            lowercaseQuestion.contains("buffer") || lowercaseQuestion.contains("slow") || lowercaseQuestion.contains("stuck") -> {
                "To fix buffering, go to Settings > Playback and set Video Quality to 'Auto'. You can also download the movie for guaranteed stutter-free offline playback."
            }
            else -> "Thanks for reaching out! Your message has been logged with Flicka Desk. We respond promptly. You can also tap WhatsApp below for 24/7 priority support."
        }

        // The reply's time is taken when it is added, about 1.5 s after the question's time.
        val adminTime = System.currentTimeMillis()
        messages.add(
            ChatMessage(
                sender = "Flicka Admin",
                text = answer,
                timestamp = adminTime,
                dateTime = dateTimeFormat.format(Date(adminTime)),
                isFromUser = false
            )
        )
        // Same short wait as the first scroll so the reply is laid out before the list moves to
        // it.
        delay(50)
        chatListState.animateScrollToItem(messages.size)
    }
}

/** sendMessage in the argument order the suggestion chips use. */
internal fun handleSend(
    messages: SnapshotStateList<ChatMessage>, text: String, userEmail: String, timeFormat: SimpleDateFormat, user: FirebaseUser?,
    scope: CoroutineScope, inputText: MutableState<String>, isTyping: MutableState<Boolean>, chatListState: LazyListState,
) = sendMessage(userEmail, timeFormat, messages, user, scope, inputText, chatListState, isTyping, text)

/**
 * Five fixed question and answer pairs; their positions are the indexes that expandedFaqIndex is
 * compared against.
 */
val FAQS = listOf(
    FaqItem(
        question = "How do I watch DJ movies?",
        answer = "Browse our catalogue and tap any title. You can unlock individual movies for KES 10 via M-Pesa STK push or subscribe to a Flicka Pass for unlimited access."
    ),
    FaqItem(
        question = "How does M-Pesa payment work?",
        answer = "Enter your Safaricom phone number and tap 'Pay with M-Pesa'. You will receive an instant STK push prompt on your phone. Enter your M-Pesa PIN, and the movie unlocks in seconds."
    ),
    FaqItem(
        question = "Can I download movies for offline viewing?",
        answer = "Yes! Tap the download icon on any movie or episode. Your downloaded movies are saved locally in the Downloads tab and can be watched without an internet connection."
    ),
    FaqItem(
        question = "Why does video playback buffer?",
        answer = "Go to Settings > Playback and adjust Video Quality to 'Auto' or '480p'. Make sure you have an active 4G or Wi-Fi connection."
    ),
    FaqItem(
        question = "How do I reset my account or password?",
        answer = "Go to Profile > Account to update your profile details or reset your password."
    )
)

/**
 * Sent as messages, these four labels hit the payment, download, request and buffering branches of
 * sendMessage in that order.
 */
val QUICK_CHIPS = listOf(
    "M-Pesa payment not reflecting",
    "How to download offline",
    "Request a movie dub",
    "Stream keeps buffering"
)
