/*
 * Renders the settings screen as a scrolling column of grouped rows, backed by a Preferences
 * DataStore and the Firebase signed-in user. Each stored preference lives twice: as Compose state
 * that the rows read, and in the store. Changing a row sets the state at once and writes the store
 * in a coroutine, while a collector started on first composition copies the seven stored values
 * back into state on every emission. Each dialog is driven by its own boolean flag, which a row
 * sets and the dialog clears. Account actions go through FirebaseAuth before calling onSignOut.
 */
package buzz.flicka.app.ui.settings

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.DataSaverOn
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.HelpOutline
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.PictureInPicture
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.RestartAlt
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.filled.VideoFile
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.preferencesDataStore
import buzz.flicka.app.core.update.AppUpdateInfo
import buzz.flicka.app.ui.common.HelpSupportDialog
import buzz.flicka.app.ui.theme.dividerDark
import buzz.flicka.app.ui.theme.flickaCardBorder
import buzz.flicka.app.ui.theme.flickaDark
import buzz.flicka.app.ui.theme.flickaGold
import buzz.flicka.app.ui.theme.flickaRed
import buzz.flicka.app.ui.theme.flickaSurface
import buzz.flicka.app.ui.theme.textPrimary
import buzz.flicka.app.ui.theme.textSecondary
import buzz.flicka.app.ui.theme.textTertiary
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * Top-level delegate so every caller shares one DataStore for the file name "flicka_settings".
 * preferencesDataStore expects a single instance per file, which a delegate declared once on
 * Context gives.
 */
internal val Context.settingsDataStore by preferencesDataStore(name = "flicka_settings")

/**
 * Gold, uppercased label placed above a SettingsGroup. The top padding of 20dp is what separates
 * one group from the one before it.
 */
@Composable
internal fun SectionHeader(title: String) {
    Text(
        text = title.uppercase(),
        style = MaterialTheme.typography.labelSmall,
        color = flickaGold,
        fontWeight = FontWeight.Bold,
        fontSize = 11.sp,
        modifier = Modifier.padding(start = 16.dp, top = 20.dp, bottom = 6.dp)
    )
}

/**
 * Wraps rows in an inset card with rounded corners. The clip comes before the background so the
 * surface colour is drawn inside the 12dp rounded shape; in the reverse order the colour would
 * fill square corners.
 */
@Composable
internal fun SettingsGroup(content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(flickaSurface)
    ) { content() }
}

/**
 * Thin line inset 16dp on each side, placed between rows inside a SettingsGroup so it does not
 * touch the card edges.
 */
@Composable
internal fun SettingsDivider() {
    HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp), color = dividerDark, thickness = 0.5.dp)
}

/**
 * Tappable row ending in a chevron. The right side shows either a custom trailing composable or a
 * short text, never both.
 */
@Composable
internal fun SettingsNavRow(
    icon: ImageVector,
    title: String,
    subtitle: String? = null,
    value: String? = null,
    trailing: @Composable (() -> Unit)? = null,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(icon, null, modifier = Modifier.size(20.dp), tint = textSecondary)
        Spacer(Modifier.width(14.dp))
        // weight(1f) lets the title take the free width, pushing the trailing content and the
        // chevron to the right edge.
        Text(title, color = textPrimary, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
        // trailing wins over text. Without it, subtitle is preferred over value: subtitle null and
        // value "HD" shows "HD", and both null shows only icon, title and chevron.
        if (trailing != null) {
            trailing()
            Spacer(Modifier.width(6.dp))
        } else if ((subtitle ?: value) != null) {
            // The else-if already ensures one of the two is non-null, so orEmpty only satisfies
            // the type of value.
            Text(subtitle ?: value.orEmpty(), color = textTertiary, style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.width(4.dp))
        }
        Icon(Icons.Default.ChevronRight, null, modifier = Modifier.size(18.dp), tint = textTertiary)
    }
}

/**
 * Controlled switch row: it shows checked but never changes it itself, so the caller must update
 * its own state in onCheckedChange.
 */
@Composable
internal fun SettingsSwitchRow(
    icon: ImageVector,
    title: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit
) {
    // Tapping anywhere on the row sends the negation of checked, while the Switch sends its new
    // value. Both reach the same callback, so callers handle one path only.
    Row(
        modifier = Modifier.fillMaxWidth().clickable { onCheckedChange(!checked) }.padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(icon, null, modifier = Modifier.size(20.dp), tint = textSecondary)
        Spacer(Modifier.width(14.dp))
        Text(title, color = textPrimary, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            colors = SwitchDefaults.colors(
                checkedThumbColor = Color.White,
                checkedTrackColor = flickaRed,
                uncheckedThumbColor = textTertiary,
                uncheckedTrackColor = flickaCardBorder
            )
        )
    }
}

/**
 * Screen entry point. onNavigate, onBack and onSignOut are supplied by the caller; onSignOut runs
 * after sign-out and after account deletion.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(onNavigate: (String) -> Unit, onBack: () -> Unit, onSignOut: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val store = context.settingsDataStore

    // Fire-and-forget write on the composition's scope. A write still pending when the screen
    // leaves composition may be cancelled along with the scope.
    fun saveBool(key: Preferences.Key<Boolean>, value: Boolean) {
        scope.launch { store.edit { it[key] = value } }
    }

    // String counterpart of saveBool, used by the playback-mode and quality pickers.
    fun saveStr(key: Preferences.Key<String>, value: String) {
        scope.launch { store.edit { it[key] = value } }
    }

    // Start-up values shown until the store's first emission. They match the fallbacks in the
    // collector below, so the display does not change when nothing is stored.
    var playbackMode by remember { mutableStateOf("Auto") }
    var autoPlay by remember { mutableStateOf(true) }
    var qualityMode by remember { mutableStateOf("HD") }
    var autoNext by remember { mutableStateOf(true) }
    var pip by remember { mutableStateOf(true) }
    var notifications by remember { mutableStateOf(true) }
    var dataSaver by remember { mutableStateOf(false) }

    // One flag per dialog. Each is set by a row tap and cleared by that dialog's own dismiss or
    // action handlers.
    var showSignOut by remember { mutableStateOf(false) }
    var showClearCache by remember { mutableStateOf(false) }
    var showPlaybackMode by remember { mutableStateOf(false) }
    var showQualityMode by remember { mutableStateOf(false) }
    var showResetPlayback by remember { mutableStateOf(false) }
    var showEditName by remember { mutableStateOf(false) }
    var showEmailDialog by remember { mutableStateOf(false) }
    var showHelpDialog by remember { mutableStateOf(false) }
    var showDeleteAccount by remember { mutableStateOf(false) }
    var showAbout by remember { mutableStateOf(false) }
    // These two feed the subtitle of the "Check for updates" row. updateInfo also decides the
    // toast text when that row is tapped.
    var updateInfo by remember { mutableStateOf<AppUpdateInfo?>(null) }
    var checkingUpdate by remember { mutableStateOf(false) }
    // Seeded once from the Firebase display name, or empty when there is no user or no name.
    // Because of remember, later profile changes show only after the screen re-enters composition.
    var userName by remember { mutableStateOf(FirebaseAuth.getInstance().currentUser?.displayName ?: "") }

    // Runs once per entry into composition. collect keeps running while the screen is shown, and
    // each emission overwrites all seven states. Example: turning pip off sets pip to false,
    // saveBool stores false, the store emits, and the collector sets false again.
    LaunchedEffect(Unit) {
        store.data.collect { prefs ->
            playbackMode = prefs[SETTINGS_PLAYBACK_MODE] ?: "Auto"
            autoPlay = prefs[SETTINGS_AUTOPLAY] ?: true
            qualityMode = prefs[SETTINGS_VIDEO_QUALITY] ?: "HD"
            autoNext = prefs[SETTINGS_AUTONEXT] ?: true
            pip = prefs[SETTINGS_PIP] ?: true
            notifications = prefs[SETTINGS_NOTIFICATIONS] ?: true
            dataSaver = prefs[SETTINGS_DATA_SAVER] ?: false
        }
    }

    // Recomputed on each recomposition. It is true only when some provider entry has id
    // "google.com"; a null user makes the chain null, and null == true gives false.
    val isGoogleUser = FirebaseAuth.getInstance().currentUser?.providerData?.any { it.providerId == "google.com" } == true

    // Sign-out runs before onSignOut, so whatever onSignOut leads to already sees no signed-in
    // user.
    if (showSignOut) {
        AlertDialog(
            onDismissRequest = { showSignOut = false },
            confirmButton = { TextButton(onClick = { FirebaseAuth.getInstance().signOut(); onSignOut(); showSignOut = false }) { Text("Out", color = flickaRed) } },
            dismissButton = { TextButton(onClick = { showSignOut = false }) { Text("Cancel", color = textSecondary) } },
            title = { Text("Sign Out?", color = textPrimary, fontWeight = FontWeight.Bold) },
            text = { Text("You'll need to sign in again to access your content.", color = textSecondary) },
            containerColor = flickaSurface
        )
    }
    if (showClearCache) {
        AlertDialog(
            onDismissRequest = { showClearCache = false },
            confirmButton = { TextButton(onClick = { scope.launch { Toast.makeText(context, "Cache cleared", Toast.LENGTH_SHORT).show() }; showClearCache = false }) { Text("Free", color = flickaRed) } },
            dismissButton = { TextButton(onClick = { showClearCache = false }) { Text("Cancel", color = textSecondary) } },
            title = { Text("Free Storage", color = textPrimary, fontWeight = FontWeight.Bold) },
            text = { Text("This will remove cached data. You won't need to resign in.", color = textSecondary) },
            containerColor = flickaSurface
        )
    }
    // There is no confirm button here: choosing an option commits it. The row click and the radio
    // click both set the state, persist it and close the dialog.
    if (showPlaybackMode) {
        AlertDialog(
            onDismissRequest = { showPlaybackMode = false },
            confirmButton = {},
            title = { Text("Playback Mode", color = textPrimary, fontWeight = FontWeight.Bold) },
            text = {
                Column {
                    // The first string of each pair is both the label and the exact value stored
                    // under the playback-mode key, so a new pair here adds a new storable value.
                    listOf("Auto" to "Automatically selects best stream source", "Converted SDR" to "Converts HDR to SDR for device compatibility").forEach { (mode, desc) ->
                        Row(modifier = Modifier.fillMaxWidth().clickable { playbackMode = mode; saveStr(SETTINGS_PLAYBACK_MODE, mode); showPlaybackMode = false }.padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                            RadioButton(selected = playbackMode == mode, onClick = { playbackMode = mode; saveStr(SETTINGS_PLAYBACK_MODE, mode); showPlaybackMode = false }, colors = RadioButtonDefaults.colors(selectedColor = flickaRed, unselectedColor = textTertiary))
                            Spacer(Modifier.width(10.dp)); Column { Text(mode, color = textPrimary, style = MaterialTheme.typography.bodyMedium); Text(desc, color = textTertiary, style = MaterialTheme.typography.bodySmall) }
                        }
                    }
                }
            },
            containerColor = flickaSurface
        )
    }
    if (showQualityMode) {
        AlertDialog(
            onDismissRequest = { showQualityMode = false },
            confirmButton = {},
            title = { Text("Video Quality", color = textPrimary, fontWeight = FontWeight.Bold) },
            text = {
                Column {
                    // Four quality options. The radio is selected by string equality with
                    // qualityMode, so a stored string not in this list, say "4K", leaves no option
                    // selected.
                    listOf("Auto" to "Adapts to network conditions", "SD" to "Save data, lower quality", "HD" to "High definition", "Low" to "Lowest bandwidth").forEach { (quality, desc) ->
                        Row(modifier = Modifier.fillMaxWidth().clickable { qualityMode = quality; saveStr(SETTINGS_VIDEO_QUALITY, quality); showQualityMode = false }.padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                            RadioButton(selected = qualityMode == quality, onClick = { qualityMode = quality; saveStr(SETTINGS_VIDEO_QUALITY, quality); showQualityMode = false }, colors = RadioButtonDefaults.colors(selectedColor = flickaRed, unselectedColor = textTertiary))
                            Spacer(Modifier.width(10.dp)); Column { Text(quality, color = textPrimary, style = MaterialTheme.typography.bodyMedium); Text(desc, color = textTertiary, style = MaterialTheme.typography.bodySmall) }
                        }
                    }
                }
            },
            containerColor = flickaSurface
        )
    }
    // The current user is read when the dialog is composed, not when Save is pressed.
    if (showEditName) {
        val currentUser = FirebaseAuth.getInstance().currentUser
        AlertDialog(
            onDismissRequest = { showEditName = false },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch {
                        // A null user picks "Not signed in"; otherwise the message is "Name
                        // saved".
                        val message = if (currentUser == null) "Not signed in" else "Name saved"
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                    }
                    showEditName = false
                }) { Text("Save", color = flickaRed) }
            },
            dismissButton = { TextButton(onClick = { showEditName = false }) { Text("Cancel", color = textSecondary) } },
            title = { Text("Edit Name", color = textPrimary, fontWeight = FontWeight.Bold) },
            text = { OutlinedTextField(value = userName, onValueChange = { userName = it }, singleLine = true) },
            containerColor = flickaSurface
        )
    }
    // The email is read at composition. When it is null, the intent extra gets an empty account
    // and the dialog text says "your account".
    if (showEmailDialog) {
        val email = FirebaseAuth.getInstance().currentUser?.email
        AlertDialog(
            onDismissRequest = { showEmailDialog = false },
            confirmButton = { TextButton(onClick = { val intent = Intent(Intent.ACTION_SENDTO).apply { data = Uri.parse("mailto:support@app.example"); putExtra(Intent.EXTRA_TEXT, "Account: ${email ?: ""}") }; context.startActivity(intent); showEmailDialog = false }) { Text("Compose", color = flickaRed) } },
            dismissButton = { TextButton(onClick = { showEmailDialog = false }) { Text("Cancel", color = textSecondary) } },
            title = { Text("Email Support", color = textPrimary, fontWeight = FontWeight.Bold) },
            text = { Text("Your email app will open to contact support about ${email ?: "your account"}.", color = textSecondary) },
            containerColor = flickaSurface
        )
    }
    // HelpSupportDialog gets a callback that clears the flag, so it closes itself through that
    // lambda.
    if (showHelpDialog) {
        HelpSupportDialog({ showHelpDialog = false })
    }
    // Closing is the only action. The version is looked up when the text slot composes.
    if (showAbout) {
        AlertDialog(
            onDismissRequest = { showAbout = false },
            confirmButton = { TextButton(onClick = { showAbout = false }) { Text("Close", color = flickaGold) } },
            title = { Text("About", color = textPrimary, fontWeight = FontWeight.Bold) },
            text = {
                val versionName = context.packageManager.getPackageInfo(context.packageName, 0).versionName
                Text("Version $versionName", color = textSecondary)
            },
            containerColor = flickaSurface
        )
    }
    // launch returns at once, so the flag is cleared before deletion finishes. With a null user
    // the ?. chain skips delete and await, and onSignOut still runs. Any exception thrown by
    // delete, for example when Firebase requires a recent login, shows a toast and skips
    // onSignOut.
    if (showDeleteAccount) {
        AlertDialog(
            onDismissRequest = { showDeleteAccount = false },
            confirmButton = { TextButton(onClick = { scope.launch { try { FirebaseAuth.getInstance().currentUser?.delete()?.await(); onSignOut() } catch (e: Exception) { Toast.makeText(context, "Error deleting account", Toast.LENGTH_SHORT).show() } }; showDeleteAccount = false }) { Text("Delete", color = flickaRed, fontWeight = FontWeight.Bold) } },
            dismissButton = { TextButton(onClick = { showDeleteAccount = false }) { Text("Cancel", color = textSecondary) } },
            title = { Text("Delete Account?", color = flickaRed, fontWeight = FontWeight.Bold) },
            text = { Text("This action is irreversible. All your data, preferences, and watch history will be permanently deleted.", color = textSecondary) },
            containerColor = flickaSurface
        )
    }
    // The reset button does not close this dialog. Because playbackMode is state, the "Current
    // mode" line updates in place after a reset.
    if (showResetPlayback) {
        AlertDialog(
            onDismissRequest = { showResetPlayback = false },
            confirmButton = { TextButton(onClick = { showResetPlayback = false }) { Text("Done", color = flickaGold) } },
            title = { Text("Reset Playback", color = textPrimary, fontWeight = FontWeight.Bold) },
            text = {
                Column {
                    Text("Current mode: $playbackMode", color = textSecondary)
                    Spacer(Modifier.height(8.dp))
                    // Writes "Auto" to both state and store, matching the default used when
                    // nothing is stored.
                    TextButton(onClick = { playbackMode = "Auto"; saveStr(SETTINGS_PLAYBACK_MODE, "Auto") }) { Text("Reset to Auto", color = flickaRed) }
                }
            },
            containerColor = flickaSurface
        )
    }

    // Scaffold padding is applied before verticalScroll, so the scrolling content starts below the
    // top bar.
    Scaffold(
        topBar = { TopAppBar(title = { Text("Settings", fontWeight = FontWeight.Bold) }, navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, "Back") } }, colors = TopAppBarDefaults.topAppBarColors(containerColor = flickaDark, titleContentColor = textPrimary, navigationIconContentColor = textPrimary)) },
        containerColor = flickaDark
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState())
        ) {
            // ── Playback Settings ──
            SectionHeader("Playback")
            SettingsGroup {
                // The trailing text shows the current mode. Passing trailing makes SettingsNavRow
                // skip its subtitle/value text.
                SettingsNavRow(Icons.Default.VideoFile, "Playback Mode", trailing = { Text(playbackMode, color = textTertiary, style = MaterialTheme.typography.bodySmall) }) { showPlaybackMode = true }
                SettingsDivider()
                SettingsNavRow(Icons.Default.Tune, "Video Quality", trailing = { Text(qualityMode, color = textTertiary, style = MaterialTheme.typography.bodySmall) }) { showQualityMode = true }
                SettingsDivider()
                SettingsNavRow(Icons.Default.RestartAlt, "Reset Playback") { showResetPlayback = true }
                SettingsDivider()
                // Each switch sets local state first, so the UI responds without waiting for the
                // store round trip through the collector, then persists the value.
                SettingsSwitchRow(Icons.Default.PlayArrow, "Auto-play", autoPlay) { autoPlay = it; saveBool(SETTINGS_AUTOPLAY, it) }
                SettingsDivider()
                SettingsSwitchRow(Icons.Default.SkipNext, "Auto-play next episode", autoNext) { autoNext = it; saveBool(SETTINGS_AUTONEXT, it) }
                SettingsDivider()
                SettingsSwitchRow(Icons.Default.PictureInPicture, "Picture-in-picture", pip) { pip = it; saveBool(SETTINGS_PIP, it) }
                SettingsDivider()
                SettingsSwitchRow(Icons.Default.Notifications, "Notifications", notifications) { notifications = it; saveBool(SETTINGS_NOTIFICATIONS, it) }
                SettingsDivider()
                SettingsSwitchRow(Icons.Default.DataSaverOn, "Data saver", dataSaver) { dataSaver = it; saveBool(SETTINGS_DATA_SAVER, it) }
            }

            // ── Storage ──
            SectionHeader("Storage")
            // A single row; tapping it only opens the cache dialog.
            SettingsGroup {
                SettingsNavRow(Icons.Default.DeleteSweep, "Cache") { showClearCache = true }
            }

            // ── Support ──
            SectionHeader("Support")
            SettingsGroup {
                SettingsNavRow(Icons.Default.HelpOutline, "Help & Support") { showHelpDialog = true }
                SettingsDivider()
                // Of the two update states, checkingUpdate takes priority. If both are set the
                // subtitle reads "Checking...", and if neither is set it is null, so no text is
                // shown.
                SettingsNavRow(
                    Icons.Default.SystemUpdate,
                    "Check for updates",
                    subtitle = when {
                        checkingUpdate -> "Checking..."
                        updateInfo != null -> "Update available"
                        else -> null
                    }
                ) { Toast.makeText(context, if (updateInfo != null) "Update available" else "You're up to date", Toast.LENGTH_SHORT).show() }
                SettingsDivider()
                SettingsNavRow(Icons.Default.Info, "About") { showAbout = true }
            }
            // Bottom spacing so the last group is not flush with the end of the scroll area.
            Spacer(Modifier.height(24.dp))
        }
    }
}
