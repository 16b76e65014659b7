/*
 * Builds the settings screen from its pieces and owns every piece of state they read or change.
 * Seventeen MutableStates are created here with fallback values, filled once from the settings
 * store, and then handed to SettingsScreenContent and the dialogs. Each dialog is shown by its own
 * boolean flag, which the content's rows set to true and the dialog's buttons set back to false.
 * The edit-name dialog instead uses a nullable string: null keeps it hidden, and any non-null
 * value is both the flag and the text being edited.
 */
package buzz.flicka.app.ui.settings

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import buzz.flicka.app.core.update.AppUpdateInfo
import buzz.flicka.app.ui.common.HelpSupportDialog
import buzz.flicka.app.ui.theme.flickaDark
import buzz.flicka.app.ui.theme.flickaRed
import buzz.flicka.app.ui.theme.flickaSurface
import buzz.flicka.app.ui.theme.textPrimary
import buzz.flicka.app.ui.theme.textSecondary
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.launch

/**
 * The settings screen built from its pieces: it owns every state that SettingsScreenContent and
 * its groups edit, loads them from the shared settings store, and shows the dialogs they open.
 */
@Composable
fun SettingsScreenScaffold(onNavigate: (String) -> Unit, onBack: () -> Unit, onHome: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val store = context.settingsDataStore
    // The current user is read again on each recomposition. It is not Compose state, so a change
    // in sign-in does not by itself redraw the screen.
    val user = FirebaseAuth.getInstance().currentUser

    // These defaults show until loadSettings replaces them, so the screen can briefly show "Auto",
    // "HD" and so on before the stored values arrive.
    val videoQuality = remember { mutableStateOf("Auto") }
    val showVideoQualityMenu = remember { mutableStateOf(false) }
    val autoPlay = remember { mutableStateOf(true) }
    val downloadQuality = remember { mutableStateOf("HD") }
    val showDownloadQMenu = remember { mutableStateOf(false) }
    val wifiOnly = remember { mutableStateOf(true) }
    val showCellularDialog = remember { mutableStateOf(false) }
    val newMovieAlerts = remember { mutableStateOf(true) }
    val subReminders = remember { mutableStateOf(true) }
    val promoOffers = remember { mutableStateOf(false) }
    val showHelpDialog = remember { mutableStateOf(false) }
    val showClearCacheDialog = remember { mutableStateOf(false) }
    val showDeviceSettingsDialog = remember { mutableStateOf(false) }
    val isCheckingUpdate = remember { mutableStateOf(false) }
    val manualUpdateInfo = remember { mutableStateOf<AppUpdateInfo?>(null) }
    val showSignOutDialog = remember { mutableStateOf(false) }
    // Null hides the dialog; a string, including an empty one, shows it with that text.
    val editName = remember { mutableStateOf<String?>(null) }

    // The Unit key runs the load once when the screen enters composition. Recompositions do not
    // reload it, so stored values do not overwrite edits made on this screen.
    LaunchedEffect(Unit) {
        loadSettings(store, videoQuality, autoPlay, downloadQuality, wifiOnly, newMovieAlerts, subReminders, promoOffers)
    }

    Scaffold(
        topBar = { SettingsTopBar(onBack) },
        bottomBar = {
            // Account rows show only for a signed-in user.
            if (user != null) SettingsGroup {
                // An unset display name opens the dialog with "", not null, so the dialog still
                // shows.
                SettingsNavRow(Icons.Default.Edit, "Edit Name", value = user.displayName) { editName.value = user.displayName.orEmpty() }
                SettingsDivider()
                SettingsNavRow(Icons.AutoMirrored.Filled.Logout, "Sign Out") { showSignOutDialog.value = true }
            }
        },
        containerColor = flickaDark,
    ) { padding ->
        SettingsScreenContent(
            scope, store, context, videoQuality, showVideoQualityMenu, autoPlay, downloadQuality,
            showDownloadQMenu, wifiOnly, showCellularDialog, newMovieAlerts, subReminders, promoOffers,
            showHelpDialog, showClearCacheDialog, showDeviceSettingsDialog, isCheckingUpdate, manualUpdateInfo,
        )(padding)
    }

    // These three quality dialogs share SettingsDialog, whose only button just closes it. Their
    // content writes the choice itself through scope and store.
    if (showVideoQualityMenu.value) SettingsDialog("Video Quality", { showVideoQualityMenu.value = false }) {
        VideoQualityMenu(scope, store, videoQuality, showVideoQualityMenu)
    }
    if (showDownloadQMenu.value) SettingsDialog("Download Quality", { showDownloadQMenu.value = false }) {
        DownloadQualityOptions(scope, store, downloadQuality, showDownloadQMenu)
    }
    if (showCellularDialog.value) SettingsDialog("Cellular Data Usage", { showCellularDialog.value = false }) {
        // SettingsQualityContent returns a composable, which is called at once inside the dialog
        // body.
        SettingsQualityContent(scope, store, videoQuality)()
    }
    // The flag is cleared before the system screen starts, so the dialog is already gone when the
    // user returns. The package: URI opens this app's own details page.
    if (showDeviceSettingsDialog.value) {
        AlertDialog(
            onDismissRequest = { showDeviceSettingsDialog.value = false },
            confirmButton = {
                TextButton(onClick = {
                    showDeviceSettingsDialog.value = false
                    context.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}")))
                }) { Text("Open Settings", color = flickaRed) }
            },
            dismissButton = { TextButton(onClick = { showDeviceSettingsDialog.value = false }) { Text("Close", color = textSecondary) } },
            title = { Text("Recommended Device Settings", color = textPrimary) },
            text = { Text("Allow notifications and picture-in-picture, and turn off battery optimisation for Flicka.", color = textSecondary) },
            containerColor = flickaSurface,
        )
    }
    if (showHelpDialog.value) HelpSupportDialog { showHelpDialog.value = false }
    // The confirm and dismiss buttons come from helper functions. Each helper returns a
    // composable, which is then invoked here.
    if (showClearCacheDialog.value) {
        AlertDialog(
            onDismissRequest = { showClearCacheDialog.value = false },
            confirmButton = { ClearCacheConfirmButton(scope, context, showClearCacheDialog)() },
            dismissButton = { ClearCacheDismissButton(showClearCacheDialog)() },
            title = { Text("Clear Cache?", color = textPrimary) },
            text = { Text("Cached images and data will be removed.", color = textSecondary) },
            containerColor = flickaSurface,
        )
    }
    // The sign-out confirmation has a title but no body text.
    if (showSignOutDialog.value) {
        AlertDialog(
            onDismissRequest = { showSignOutDialog.value = false },
            confirmButton = { SettingsSignOutButton(onHome, showSignOutDialog)() },
            dismissButton = { SignOutDismissButton(showSignOutDialog)() },
            title = { Text("Sign Out?", color = textPrimary) },
            containerColor = flickaSurface,
        )
    }
    // Typing writes straight back into editName, so the field and the dialog flag are the same
    // state.
    editName.value?.let { name ->
        AlertDialog(
            onDismissRequest = { editName.value = null },
            confirmButton = {
                TextButton(onClick = {
                    editName.value = null
                    if (user != null && name.isNotBlank()) scope.launch { updateDisplayName(name.trim(), user, context) }
                }) { Text("Save", color = flickaRed) }
            },
            dismissButton = { TextButton(onClick = { editName.value = null }) { Text("Cancel", color = textSecondary) } },
            title = { Text("Edit Name", color = textPrimary) },
            text = { OutlinedTextField(value = name, onValueChange = { editName.value = it }, singleLine = true) },
            containerColor = flickaSurface,
        )
    }
}

/**
 * The text slot holds the caller's content. Close and a tap outside both run the same onDismiss.
 */
@Composable
private fun SettingsDialog(title: String, onDismiss: () -> Unit, content: @Composable () -> Unit) = AlertDialog(
    onDismissRequest = onDismiss,
    confirmButton = { TextButton(onClick = onDismiss) { Text("Close", color = textSecondary) } },
    title = { Text(title, color = textPrimary) },
    text = content,
    containerColor = flickaSurface,
)

/**
 * No tint is passed, so the icon takes the ambient content colour.
 */
@Composable
internal fun BackButtonIcon() = Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")

@Composable
internal fun SignOutLabel() = Text("Sign Out", color = flickaRed)

/** The fixed rows between the sections of SettingsScreenContent. */
internal object SettingsFixedRows {
    // Held as fixed values, so each list item receives the same lambda instance on every
    // recomposition.
    val videoDownloadsHeader: @Composable LazyItemScope.() -> Unit = { SectionHeader("Video & Downloads") }
    val notificationsHeader: @Composable LazyItemScope.() -> Unit = { SectionHeader("Notifications") }
    val supportAboutHeader: @Composable LazyItemScope.() -> Unit = { SectionHeader("Support & About") }
    // Leaves 16.dp of space after the last section.
    val bottomSpacer: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(16.dp)) }
}
