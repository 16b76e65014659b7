/*
 * Builds the account tab: a header with avatar initial and name, an invite-link card, referral
 * figures, the list of connected TVs, and a set of dialogs, each shown while its own boolean state
 * is true. When the resolved uid is non-blank, a LaunchedEffect syncs the profile, fetches
 * connected TVs and recommendations, and then hands a batch of MutableState holders to
 * loadAccountData, which fills them. Several values are kept both as a holder (the ...State vals)
 * and as a delegated var: the holder is passed to helpers such as loadAccountData and
 * SaveCodeButton, and the var is read and written inline, so both refer to one state. The screen
 * leaves only through onNavigate routes or onSignOutSuccess. Writes go to UserSession caches, the
 * Firestore users document, and the backend's disconnect call.
 */
package buzz.flicka.app.ui.account

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import buzz.flicka.app.core.auth.AuthRepository
import buzz.flicka.app.core.auth.UserSession
import buzz.flicka.app.core.network.ConnectedTV
import buzz.flicka.app.core.network.LeaderboardEntryDto
import buzz.flicka.app.core.network.NetworkClient
import buzz.flicka.app.data.catalogue.CatalogueRepository
import buzz.flicka.app.data.model.MovieItem
import buzz.flicka.app.ui.common.HelpSupportDialog
import buzz.flicka.app.ui.navigation.Screen
import buzz.flicka.app.ui.referral.ReferralPromptDialog
import buzz.flicka.app.ui.theme.FlickaDark
import buzz.flicka.app.ui.theme.FlickaSurface
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * Screen entry point: onNavigate receives route strings built from Screen, and onSignOutSuccess
 * runs after sign-out or account deletion has been awaited.
 */
@Composable
fun AccountScreen(
    onNavigate: (String) -> Unit,
    onSignOutSuccess: () -> Unit
) {
    // Context used for toasts, the clipboard, share intents and the scanner client.
    val context = LocalContext.current
    // Both repositories are remembered without keys, so one instance lives for as long as this
    // composable stays in composition.
    val authRepo = remember { AuthRepository() }
    val catalogueRepo = remember { CatalogueRepository() }
    val scope = rememberCoroutineScope()
    var showHelpDialog by remember { mutableStateOf(false) }
    var showSignOutDialog by remember { mutableStateOf(false) }
    var showEditProfileDialog by remember { mutableStateOf(false) }
    var showDeleteAccountDialog by remember { mutableStateOf(false) }
    var showEmailDialog by remember { mutableStateOf(false) }
    var showReferralDialog by remember { mutableStateOf(false) }
    // Holder kept alongside the var so SaveCodeButton can close the code dialog itself.
    val showCodeDialogState = remember { mutableStateOf(false) }
    var showCodeDialog by showCodeDialogState
    val enteredCodeState = remember { mutableStateOf("") }
    var enteredCode by enteredCodeState
    // While this is true, the code dialog ignores outside taps and its Close button is disabled,
    // so a save in flight can't be abandoned from the UI.
    val isSavingCodeState = remember { mutableStateOf(false) }
    var isSavingCode by isSavingCodeState
    val codeErrorState = remember { mutableStateOf<String?>(null) }
    var codeError by codeErrorState
    var showLeaderboardDialog by remember { mutableStateOf(false) }
    var showScanDialog by remember { mutableStateOf(false) }
    var pairingCodeInput by remember { mutableStateOf("") }
    // Drives the Connected TVs rows; entries are removed only after the backend confirms a
    // disconnect.
    val listedTvsState = remember { mutableStateOf<List<ConnectedTV>>(emptyList()) }
    var listedTvs by listedTvsState
    // Set to true just before getConnectedTvs and back to false after it returns; the holder also
    // goes to loadAccountData.
    val isFetchingTvsState = remember { mutableStateOf(false) }
    var isFetchingTvs by isFetchingTvsState
    // A non-null value opens the disconnect dialog for that TV.
    var selectedListedTv by remember { mutableStateOf<ConnectedTV?>(null) }
    var leaderboard by remember { mutableStateOf<List<LeaderboardEntryDto>>(emptyList()) }
    var leaderboardLoading by remember { mutableStateOf(false) }
    var tvCustomNameInput by remember { mutableStateOf("") }
    // Filled from the synced profile's referralCount and shown both on the screen and in the
    // leaderboard dialog.
    var referralCount by remember { mutableIntStateOf(0) }
    var movies by remember { mutableStateOf<List<MovieItem>>(emptyList()) }
    // What loadAccountData fills beside the states above: the code's custom flag, referral points,
    // movie credits, and the stored name, phone, favourite DJ and watchlist, which this screen
    // doesn't show
    val referralCodeIsCustom = remember { mutableStateOf(false) }
    val referralPoints = remember { mutableIntStateOf(0) }
    val availableMovieCredits = remember { mutableStateOf(0) }
    // The four holders are passed to loadAccountData by index 0 to 3, so reordering this list
    // changes which field each holder receives.
    val storedProfileFields = remember { List(4) { mutableStateOf("") } }
    val savedList = remember { mutableStateOf<List<MovieItem>>(emptyList()) }

    // GMS code scanner restricted to QR codes
    val scanner = remember {
        // Created once per composition of this screen, so the client keeps the context it was
        // first built with.
        val options = GmsBarcodeScannerOptions.Builder()
            .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
            .enableAutoZoom()
            .build()
        // The Google code scanner opens its own UI and reports back through the task listeners
        // below.
        GmsBarcodeScanning.getClient(context, options)
    }

    // Keyed on onNavigate, scanner and context, so the lambda is rebuilt when any of them changes
    // and never calls an outdated onNavigate.
    val startGmsScan: () -> Unit = remember(onNavigate, scanner, context) {
        {
            scanner.startScan()
                .addOnSuccessListener { barcode ->
                    val rawValue = barcode.rawValue ?: barcode.displayValue ?: ""
                    // Only hierarchical URIs support query parameters
                    val uri = try {
                        // Android's getQueryParameter throws on opaque URIs such as
                        // "tv:pair?code=ab12", so those become null here. A bare "ab12" parses as
                        // a relative URI, which counts as hierarchical, and simply has no query.
                        Uri.parse(rawValue).takeIf { it.isHierarchical }
                    } catch (e: Exception) {
                        null
                    }

                    // Three tries in order: the "code" query parameter, then the text after
                    // "pair?code=" up to the next "&", then the whole value trimmed and
                    // upper-cased. A present but empty code parameter returns "" rather than null,
                    // so it doesn't fall through and is rejected below.
                    val extractedPairingCode = uri?.getQueryParameter("code")
                        ?: if (rawValue.contains("pair?code=")) {
                            // Handles values that contain the marker but didn't parse as
                            // hierarchical. Example: "tv:pair?code=ab12&v=2" gives uri null, and
                            // this branch yields "ab12".
                            rawValue.substringAfter("pair?code=").substringBefore("&")
                        } else {
                            rawValue.trim().uppercase()
                        }
                    // Prefers "pairingId", then "id"; the result is empty when neither is present
                    // or the URI was opaque, just as the manual-entry path passes "".
                    val extractedListingId = uri?.getQueryParameter("pairingId") ?: uri?.getQueryParameter("id") ?: ""

                    // Only a non-blank code closes the pairing dialog and navigates; otherwise the
                    // dialog stays open.
                    if (extractedPairingCode.isNotBlank()) {
                        showScanDialog = false
                        onNavigate(Screen.TVPair.createRoute(extractedPairingCode.uppercase().trim(), extractedListingId))
                    } else {
                        Toast.makeText(context, "Could not detect pairing code from QR", Toast.LENGTH_SHORT).show()
                    }
                }
                .addOnFailureListener { e ->
                    Toast.makeText(context, "Scan error: ${e.message}", Toast.LENGTH_SHORT).show()
                }
        }
    }

    // Seeded from the session cache so the header can show a name before the sync returns; a blank
    // cache becomes null.
    var firestoreDisplayName by remember { mutableStateOf<String?>(UserSession.cachedDisplayName.takeIf { it.isNotBlank() }) }

    // Collect the auth user reactively, falling back to the session and FirebaseAuth
    val authUser by UserSession.currentUserFlow.collectAsState()
    // Precedence runs from the collected flow value, to the session's current user, to
    // FirebaseAuth's current user.
    val user = authUser
        ?: UserSession.currentUser
        ?: FirebaseAuth.getInstance().currentUser

    // Detect auth state directly from FirebaseAuth
    val isSignedIn = FirebaseAuth.getInstance().currentUser != null

    // Starts from the cached profile only when signed in; the sync in the effect replaces it.
    val firestoreProfileState = remember { mutableStateOf(if (isSignedIn) UserSession.cachedProfile else null) }
    var firestoreProfile by firestoreProfileState

    // Reinitialised whenever the auth display name or firestoreDisplayName changes, which also
    // replaces any unsaved text in the edit dialog. Example: with no names set and an email whose
    // local part is "dj", it starts as "dj".
    var nameInput by remember(user?.displayName, firestoreDisplayName) { mutableStateOf(firestoreDisplayName ?: user?.displayName ?: user?.email?.substringBefore("@") ?: "") }
    // Bound to the "DJ Handle" field; when non-blank at the time the effect runs, it is sent as
    // the uid for recommendations.
    var uidInput by remember { mutableStateOf("") }
    // Sent lower-cased, so the category argument is "all djs".
    var selectedCategory by remember { mutableStateOf("All DJs") }
    val selectedColorState = remember { mutableStateOf(UserSession.cachedAvatarColor) }
    var selectedColor by selectedColorState

    // Swatch palette of Color and hex pairs; the swatch row reads only the Color, and saving
    // formats the hex from the chosen Color itself.
    val colors = remember {
        listOf(
            Color(0xFF0075FF) to "#0075FF",
            Color(0xFFE50914) to "#E50914",
            Color(0xFFFFB800) to "#FFB800",
            Color(0xFF8A2BE2) to "#8A2BE2",
            Color(0xFF00C853) to "#00C853",
            Color(0xFFFF5722) to "#FF5722"
        )
    }

    // Empty when signed out, which keeps the LaunchedEffect body from doing anything.
    val currentUid = if (isSignedIn) (user?.uid ?: FirebaseAuth.getInstance().currentUser?.uid ?: "") else ""

    // First non-blank name that is not just the UID, in order of trust
    val displayName = if (isSignedIn) {
        // Each candidate is skipped when blank or equal to the uid. Example: with uid "u123" and a
        // Firestore name of "u123", the chain moves on to the auth display name. The email local
        // part is the only candidate not compared with the uid.
        firestoreDisplayName?.takeIf { it.isNotBlank() && it != currentUid }
            ?: user?.displayName?.takeIf { it.isNotBlank() && it != currentUid }
            ?: UserSession.cachedDisplayName.takeIf { it.isNotBlank() && it != currentUid }
            ?: firestoreProfile?.displayName?.takeIf { it.isNotBlank() && it != currentUid }
            ?: user?.email?.substringBefore("@")?.takeIf { it.isNotBlank() }
            ?: ""
    } else {
        ""
    }

    val shareCodeState = remember { mutableStateOf("") }
    var shareCode by shareCodeState
    var shareCopied by remember { mutableStateOf(false) }
    // The invite card is hidden until a referral code is known, because the link is empty until
    // then.
    val shareLink = if (shareCode.isNotBlank()) "https://invite.example/r/$shareCode" else ""

    var currentTabIndex by remember { mutableStateOf(0) }

    // Local helper that copies the text under the label "Flicka Invite" and confirms with a toast.
    fun copyToClipboard(context: Context, text: String) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("Flicka Invite", text))
        Toast.makeText(context, "Invite link copied to clipboard!", Toast.LENGTH_SHORT).show()
    }

    // Shares through the given app package if set, otherwise through the system chooser
    fun shareVia(context: Context, packageName: String?, text: String) {
        // Plain-text ACTION_SEND wrapped in a chooser below.
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, text)
            // A non-blank package limits the chooser to that one app.
            if (!packageName.isNullOrBlank()) {
                setPackage(packageName)
            }
        }
        // If launching throws, the share is retried without a package restriction; an exception
        // from that second launch is not caught here.
        try {
            context.startActivity(Intent.createChooser(intent, "Share Flicka Invite"))
        } catch (e: Exception) {
            val fallback = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, text)
            }
            context.startActivity(Intent.createChooser(fallback, "Share Flicka Invite"))
        }
    }

    // Refresh profile, connected TVs and recommendations for the signed-in user
    LaunchedEffect(currentUid) {
        // The effect is keyed on the uid, so signing in as another user cancels the running load
        // and starts again with the new uid.
        if (currentUid.isNotBlank()) {
            // The name sent for the sync is dropped to "" when it's blank or just the uid.
            val resolvedName = nameInput.takeIf { it.isNotBlank() && it != currentUid } ?: ""
            val fetchedProfile = authRepo.syncProfile(currentUid, resolvedName)
            // A null profile leaves the cached profile, name, share code and count as they were.
            if (fetchedProfile != null) {
                firestoreProfile = fetchedProfile
                firestoreDisplayName = fetchedProfile.displayName
                shareCode = fetchedProfile.referralCode ?: ""
                referralCount = fetchedProfile.referralCount
                // The colour is read back from the session cache, not from a field of the fetched
                // profile.
                selectedColor = UserSession.cachedAvatarColor
            }

            // The fetches run one after another in this coroutine: profile, then TVs, then
            // recommendations, then loadAccountData.
            isFetchingTvs = true
            listedTvs = authRepo.getConnectedTvs(currentUid)
            isFetchingTvs = false

            // A failed Result yields an empty list rather than an exception.
            movies = catalogueRepo.getRecommendedMovies(
                category = selectedCategory.lowercase(),
                uid = uidInput.takeIf { it.isNotBlank() }
            ).getOrNull() ?: emptyList()

            // The code from the backend, points and credits from Firestore. The TVs on screen stay the
            // ones fetched above: a second list landing later would bring back a TV disconnected meanwhile.
            loadAccountData(
                currentUid, authRepo, catalogueRepo, firestoreProfileState, shareCodeState, referralCodeIsCustom,
                referralPoints, availableMovieCredits, storedProfileFields[0], storedProfileFields[1],
                storedProfileFields[2], storedProfileFields[3], selectedColorState, isFetchingTvsState,
                mutableStateOf(listedTvs), savedList
            )
        }
    }

    // Scaffold whose bottom bar switches between Home and this Account tab.
    Scaffold(
        bottomBar = {
            NavigationBar(containerColor = FlickaDark) {
                // Home navigates away, and the Account item is already selected, so its click does
                // nothing.
                NavigationBarItem(
                    selected = false,
                    onClick = { onNavigate(Screen.Home.route) },
                    icon = { Icon(Icons.Default.Home, contentDescription = "Home") },
                    label = { Text("Home") }
                )
                NavigationBarItem(
                    selected = true,
                    onClick = {},
                    icon = { Icon(Icons.Default.Person, contentDescription = "Account") },
                    label = { Text("Account") }
                )
            }
        },
        containerColor = FlickaDark
    ) { contentPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(FlickaDark)
                .padding(contentPadding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Avatar initial on the chosen colour
            Box(
                modifier = Modifier
                    .size(66.dp)
                    .clip(CircleShape)
                    .background(selectedColor),
                contentAlignment = Alignment.Center
            ) {
                // First character of the resolved name, upper-cased, or "F" when there is no name.
                // Example: "nova" shows "N".
                Text(
                    text = displayName.take(1).uppercase().ifBlank { "F" },
                    fontSize = 27.sp,
                    fontWeight = FontWeight.ExtraBold,
                    color = Color.White
                )
            }
            Spacer(modifier = Modifier.height(8.dp))
            // Signed out, displayName is always empty, so this shows nameInput, which can still
            // come from a cached user.
            Text(
                text = displayName.ifBlank { nameInput },
                fontSize = 17.sp,
                fontWeight = FontWeight.ExtraBold,
                color = Color.White
            )
            // The email line is left out entirely when the user or the email is null.
            user?.email?.let {
                Text(it, fontSize = 11.sp, color = Color(0xFFAAAAAA))
            }

            Spacer(modifier = Modifier.height(12.dp))

            // Signed-in users edit their profile; others are sent to the auth route with the
            // "signin" argument.
            if (isSignedIn) {
                Button(onClick = { showEditProfileDialog = true }, modifier = Modifier.fillMaxWidth()) {
                    Text("Edit Profile")
                }
            } else {
                Button(onClick = { onNavigate(Screen.Auth.createRoute("signin")) }, modifier = Modifier.fillMaxWidth()) {
                    Text("Sign In")
                }
            }

            // Invite link card
            if (shareLink.isNotBlank()) {
                Spacer(modifier = Modifier.height(12.dp))
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .background(FlickaSurface)
                        .padding(12.dp)
                ) {
                    Text("Your invite link", fontSize = 10.sp, color = Color(0xFFAAAAAA))
                    Text(shareLink, fontSize = 12.sp, fontWeight = FontWeight.ExtraBold, color = Color(0xFF0075FF))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Copy places the full invite link on the clipboard.
                        TextButton(onClick = { copyToClipboard(context, shareLink) }) {
                            Text("Copy")
                        }
                        // A null package means the system chooser lists every app that accepts
                        // plain text.
                        TextButton(onClick = { shareVia(context, null, shareLink) }) {
                            Text("Share")
                        }
                    }
                }
            }

            Spacer(modifier = Modifier.height(12.dp))
            Text("Referrals: $referralCount", fontSize = 11.sp, color = Color.White)
            // Both figures stay at zero until loadAccountData fills them.
            Text("Points: ${referralPoints.intValue} · Movie credits: ${availableMovieCredits.value}", fontSize = 11.sp, color = Color.White)

            TextButton(onClick = { showCodeDialog = true }) {
                Text("Set Invite Code")
            }
            TextButton(onClick = { showReferralDialog = true }) {
                Text("Have a Referral Code?")
            }
            // The dialog opens at once with a spinner, and the fetch runs in the screen's scope,
            // so it is cancelled if the screen leaves composition.
            TextButton(onClick = {
                showLeaderboardDialog = true
                scope.launch {
                    leaderboardLoading = true
                    leaderboard = fetchLeaderboard()
                    leaderboardLoading = false
                }
            }) {
                Text("Leaderboard")
            }

            // Connected TVs
            Spacer(modifier = Modifier.height(12.dp))
            Text("Connected TVs", fontSize = 12.sp, fontWeight = FontWeight.Bold, color = Color.White)
            // Each row opens the disconnect dialog for that TV when clicked.
            listedTvs.forEach { tv ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp)
                        .clip(RoundedCornerShape(6.dp))
                        .background(FlickaSurface)
                        .clickable { selectedListedTv = tv }
                        .padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(tv.deviceName, fontSize = 12.sp, color = Color.White)
                }
            }
            // Opens the pairing dialog, which offers both the scanner and manual entry.
            Button(onClick = { showScanDialog = true }, modifier = Modifier.fillMaxWidth()) {
                Text("Pair a TV")
            }

            Spacer(modifier = Modifier.height(12.dp))
            TextButton(onClick = { showHelpDialog = true }) {
                Text("Help & Support")
            }
            // Sign Out is offered only while FirebaseAuth reports a user.
            if (isSignedIn) {
                TextButton(onClick = { showSignOutDialog = true }) {
                    Text("Sign Out", color = Color.Red)
                }
            }
        }
    }

    if (showHelpDialog) {
        // The help dialog owns its own content and reports only dismissal.
        HelpSupportDialog(onDismiss = { showHelpDialog = false })
    }

    if (showEditProfileDialog) {
        // Save updates local state and the session cache first, so the header changes at once, and
        // then writes to Firestore in the background.
        AlertDialog(
            onDismissRequest = { showEditProfileDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        // The header reads the name from here first
                        firestoreDisplayName = nameInput
                        UserSession.updateDisplayName(nameInput)
                        UserSession.updateAvatarColor(selectedColor)
                        showEditProfileDialog = false
                        // Stored on the user document as well, which the next profile sync reads.
                        val profile = mapOf("displayName" to nameInput, "avatarColorHex" to "#%06X".format(selectedColor.toArgb() and 0xFFFFFF))
                        scope.launch {
                            // A merge write keeps the document's other fields. The hex value masks
                            // the ARGB int to 24 bits: Color(0xFFE50914).toArgb() is 0xFFE50914,
                            // and masking it with 0xFFFFFF gives 0xE50914, written as "#E50914".
                            try {
                                FirebaseFirestore.getInstance().collection("users").document(currentUid).set(profile, SetOptions.merge()).await()
                                // The toast appears only after the write completes; any exception
                                // goes to the error toast instead.
                                Toast.makeText(context, "Profile updated", Toast.LENGTH_SHORT).show()
                            } catch (e: Exception) {
                                Toast.makeText(context, "Could not save your profile: ${e.localizedMessage}", Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                ) {
                    Text("Save", fontWeight = FontWeight.Bold)
                }
            },
            dismissButton = {
                TextButton(onClick = { showEditProfileDialog = false }) {
                    Text("Cancel", color = Color(0xFFAAAAAA))
                }
            },
            title = {
                Text("Edit Profile", fontSize = 15.sp, fontWeight = FontWeight.ExtraBold, color = Color.White)
            },
            text = {
                Column {
                    // Edits nameInput, which the Save handler writes as displayName.
                    OutlinedTextField(
                        value = nameInput,
                        onValueChange = { nameInput = it },
                        label = { Text("DJ Name") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth()
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    // The handle is not part of the saved profile map.
                    OutlinedTextField(
                        value = uidInput,
                        onValueChange = { uidInput = it },
                        label = { Text("DJ Handle") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth()
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The selected swatch is drawn 22dp and the others 18dp; selection
                        // compares Color values.
                        colors.forEach { (swatchColor, _) ->
                            Box(
                                modifier = Modifier
                                    .padding(horizontal = 3.dp)
                                    .size(if (selectedColor == swatchColor) 22.dp else 18.dp)
                                    .clip(CircleShape)
                                    .background(swatchColor)
                                    .clickable { selectedColor = swatchColor }
                            )
                        }
                    }
                    Spacer(modifier = Modifier.height(8.dp))
                    // Opens the email dialog on top of the edit dialog, which stays open.
                    TextButton(onClick = { showEmailDialog = true }) {
                        Text("Account Email")
                    }
                    // Opens the delete confirmation on top of the edit dialog, which stays open.
                    TextButton(onClick = { showDeleteAccountDialog = true }) {
                        Text("Delete Account", color = Color.Red)
                    }
                }
            },
            containerColor = FlickaSurface
        )
    }

    if (showEmailDialog) {
        // The email is read when the dialog composes, so the confirm handler and the text share
        // one value.
        val email = user?.email
        AlertDialog(
            onDismissRequest = { showEmailDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (email != null) {
                            // OK repeats the email as a toast only when there is one, and closes
                            // the dialog in every case.
                            Toast.makeText(context, email, Toast.LENGTH_SHORT).show()
                        }
                        showEmailDialog = false
                    }
                ) {
                    Text("OK", fontWeight = FontWeight.Bold)
                }
            },
            dismissButton = {
                TextButton(onClick = { showEmailDialog = false }) {
                    Text("Close", color = Color(0xFFAAAAAA))
                }
            },
            title = {
                Text("Account Email", fontSize = 15.sp, fontWeight = FontWeight.ExtraBold, color = Color.White)
            },
            text = {
                Column {
                    Text("Signed in as ${email ?: "-"}", fontSize = 11.sp, color = Color(0xFFAAAAAA))
                    // SendVerificationEmail is called here to build the suspend block that launch
                    // runs, with the current user and context passed in.
                    TextButton(onClick = { scope.launch(block = SendVerificationEmail(user, context)) }) {
                        Text("Send Verification Email")
                    }
                }
            },
            containerColor = FlickaSurface
        )
    }

    if (showDeleteAccountDialog) {
        AlertDialog(
            onDismissRequest = { showDeleteAccountDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showDeleteAccountDialog = false
                        scope.launch {
                            // Deletion is awaited, and only then do the toast and onSignOutSuccess
                            // run, in that order.
                            authRepo.deleteAccount(currentUid)
                            Toast.makeText(context, "Account deleted", Toast.LENGTH_SHORT).show()
                            onSignOutSuccess()
                        }
                    }
                ) {
                    Text("Delete", color = Color.Red, fontWeight = FontWeight.Bold)
                }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteAccountDialog = false }) {
                    Text("Cancel", color = Color(0xFFAAAAAA))
                }
            },
            title = {
                Text("Delete Account", fontSize = 15.sp, fontWeight = FontWeight.ExtraBold, color = Color.White)
            },
            text = {
                Text("This permanently removes your account.", fontSize = 11.sp, color = Color(0xFFAAAAAA))
            },
            containerColor = FlickaSurface
        )
    }

    if (showReferralDialog) {
        // The prompt is tagged with the "account" source; on success it closes and shows a toast
        // with the referrer's name.
        ReferralPromptDialog(
            source = "account",
            onDismissRequest = { showReferralDialog = false },
            onSuccess = { refName ->
                showReferralDialog = false
                Toast.makeText(context, "🎉 Referral code from $refName applied successfully!", Toast.LENGTH_LONG).show()
            }
        )
    }

    if (showCodeDialog) {
        // SaveCodeButton returns a composable that is invoked at once by the trailing call. It
        // receives the holders rather than values, so its writes to saving, error, share code,
        // custom flag and visibility show up on this screen. The text field upper-cases each edit
        // and clears any error.
        AlertDialog(
            onDismissRequest = { if (!isSavingCode) showCodeDialog = false },
            confirmButton = {
                // The backend keeps the code, or answers why it can't
                SaveCodeButton(
                    scope, context, isSavingCodeState, enteredCodeState, codeErrorState, shareCodeState,
                    referralCodeIsCustom, showCodeDialogState
                )()
            },
            dismissButton = {
                TextButton(
                    onClick = { if (!isSavingCode) showCodeDialog = false },
                    enabled = !isSavingCode
                ) {
                    // Close does nothing while a save is running.
                    Text("Close", color = Color(0xFFAAAAAA))
                }
            },
            title = {
                Text("Invite Code", fontSize = 15.sp, fontWeight = FontWeight.ExtraBold, color = Color.White)
            },
            text = {
                OutlinedTextField(
                    value = enteredCode,
                    onValueChange = { newValue ->
                        enteredCode = newValue.uppercase()
                        codeError = null
                    },
                    label = { Text("Code") },
                    singleLine = true,
                    isError = codeError != null,
                    supportingText = codeError?.let { { Text(it, color = Color.Red) } },
                    modifier = Modifier.fillMaxWidth()
                )
            },
            containerColor = FlickaSurface
        )
    }

    if (showSignOutDialog) {
        AlertDialog(
            onDismissRequest = { showSignOutDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showSignOutDialog = false
                        scope.launch {
                            // Sign-out is awaited before the toast and the callback run.
                            authRepo.signOut()
                            Toast.makeText(context, "Signed out", Toast.LENGTH_SHORT).show()
                            onSignOutSuccess()
                        }
                    }
                ) {
                    Text("Sign Out", color = Color.Red, fontWeight = FontWeight.Bold)
                }
            },
            dismissButton = {
                TextButton(onClick = { showSignOutDialog = false }) {
                    Text("Cancel", color = Color(0xFFAAAAAA))
                }
            },
            title = {
                Text("Sign Out", fontSize = 15.sp, fontWeight = FontWeight.ExtraBold, color = Color.White)
            },
            text = {
                Text("Are you sure you want to sign out?", fontSize = 11.sp, color = Color(0xFFAAAAAA))
            },
            containerColor = FlickaSurface
        )
    }

    if (showLeaderboardDialog) {
        AlertDialog(
            onDismissRequest = { showLeaderboardDialog = false },
            confirmButton = {
                TextButton(onClick = { showLeaderboardDialog = false }) {
                    Text("Close", color = Color(0xFFAAAAAA))
                }
            },
            title = {
                Text("Leaderboard", fontSize = 15.sp, fontWeight = FontWeight.ExtraBold, color = Color.White)
            },
            text = {
                Column(modifier = Modifier.fillMaxWidth()) {
                    // Three states: a spinner while loading, a notice for an empty list, and
                    // otherwise one row per entry.
                    if (leaderboardLoading) {
                        CircularProgressIndicator(modifier = Modifier.size(24.dp).align(Alignment.CenterHorizontally))
                    } else if (leaderboard.isEmpty()) {
                        Text("No entries yet.", fontSize = 11.sp, color = Color(0xFFAAAAAA))
                    } else {
                        leaderboard.forEachIndexed { index, entry ->
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(vertical = 3.dp),
                                horizontalArrangement = Arrangement.SpaceBetween
                            ) {
                                // Rank comes from list position, not from points. Example: the
                                // first entry is shown as "#1" whatever its score.
                                Text("#${index + 1} ${entry.publicName}", fontSize = 11.sp, color = Color.White)
                                Text("${entry.points} pts", fontSize = 10.sp, color = Color(0xFF0075FF))
                            }
                        }
                    }
                    Spacer(modifier = Modifier.height(10.dp))
                    Text("Your referrals: $referralCount", fontSize = 11.sp, color = Color.White)
                    // The link row appears only once a share code is known, and tapping it copies
                    // the link.
                    if (shareCode.isNotBlank()) {
                        TextButton(onClick = { copyToClipboard(context, shareLink) }) {
                            Text(shareLink, fontSize = 11.sp)
                        }
                    }
                }
            },
            containerColor = FlickaSurface
        )
    }

    if (showScanDialog) {
        AlertDialog(
            onDismissRequest = { showScanDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (pairingCodeInput.isNotBlank()) {
                            // A blank code keeps the dialog open. Otherwise the code is trimmed
                            // and upper-cased, so " ab12 " becomes "AB12", and it is sent with an
                            // empty listing id.
                            showScanDialog = false
                            onNavigate(Screen.TVPair.createRoute(pairingCodeInput.trim().uppercase(), ""))
                        }
                    }
                ) {
                    Text("Pair", fontWeight = FontWeight.Bold)
                }
            },
            dismissButton = {
                TextButton(onClick = { showScanDialog = false }) {
                    Text("Cancel", color = Color(0xFFAAAAAA))
                }
            },
            title = {
                Text("Pair a TV", fontSize = 15.sp, fontWeight = FontWeight.ExtraBold, color = Color.White)
            },
            text = {
                Column(modifier = Modifier.fillMaxWidth()) {
                    // A successful scan closes this dialog and navigates by itself through
                    // startGmsScan.
                    Button(onClick = { startGmsScan() }, modifier = Modifier.fillMaxWidth()) {
                        Text("Open Scanner")
                    }
                    Spacer(modifier = Modifier.height(12.dp))
                    // Manual entry is used only by the Pair button, not by the scanner.
                    OutlinedTextField(
                        value = pairingCodeInput,
                        onValueChange = { pairingCodeInput = it },
                        label = { Text("Or enter the pairing code") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            },
            containerColor = FlickaSurface
        )
    }

    if (selectedListedTv != null) {
        // A local copy, so the dialog's lambdas keep referring to this TV even after the state is
        // cleared.
        val tv = selectedListedTv!!
        AlertDialog(
            onDismissRequest = { selectedListedTv = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        scope.launch {
                            // The backend unlinks the TV first; a refusal keeps it listed.
                            val unlinked = try {
                                // Uses a bearer token from the auth repository; a non-2xx response
                                // and any thrown exception both count as not unlinked.
                                NetworkClient.apiService.disconnectTV("Bearer ${authRepo.getIdToken()}", mapOf("deviceId" to tv.id)).isSuccessful
                            } catch (e: Exception) {
                                false
                            }
                            // On a refusal the dialog stays open with the TV still selected, so
                            // the user can retry or cancel.
                            if (!unlinked) {
                                Toast.makeText(context, "Could not disconnect ${tv.deviceName}", Toast.LENGTH_SHORT).show()
                                return@launch
                            }
                            // Kotlin's List minus removes the first element equal to tv, which
                            // makes the row disappear; clearing the selection then closes the
                            // dialog.
                            listedTvs = listedTvs - tv
                            selectedListedTv = null
                        }
                    }
                ) {
                    Text("Disconnect", color = Color.Red, fontWeight = FontWeight.Bold)
                }
            },
            dismissButton = {
                TextButton(onClick = { selectedListedTv = null }) {
                    Text("Cancel", color = Color(0xFFAAAAAA))
                }
            },
            title = {
                Text("Disconnect TV", fontSize = 15.sp, fontWeight = FontWeight.ExtraBold, color = Color.White)
            },
            text = {
                Text("Disconnect ${tv.deviceName}?", fontSize = 11.sp, color = Color(0xFFAAAAAA))
            },
            containerColor = FlickaSurface
        )
    }
}
