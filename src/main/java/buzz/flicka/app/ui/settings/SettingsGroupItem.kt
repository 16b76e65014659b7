/*
 * Builds two settings sections, each inside a SettingsGroup. The first hands the video and
 * download state to VideoDownloadsGroupContent, and the second lists support and about rows. Most
 * support rows only set a caller-owned dialog flag to true and leave drawing the dialog to the
 * caller. The rate, privacy and terms rows open a link with an ACTION_VIEW intent. The update row
 * runs AppUpdateHelper.checkUpdate in the caller's scope, uses isCheckingUpdate as a busy flag,
 * and uses manualUpdateInfo to hand a found update back to the caller.
 */
package buzz.flicka.app.ui.settings

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CleaningServices
import androidx.compose.material.icons.filled.Gavel
import androidx.compose.material.icons.filled.PrivacyTip
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material.icons.filled.Tune
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import buzz.flicka.app.core.update.AppUpdateHelper
import buzz.flicka.app.core.update.AppUpdateInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Passes every parameter through to VideoDownloadsGroupContent in the same order, so adding a
 * setting means changing both signatures.
 */
@Composable
internal fun VideoDownloadsGroupItem(
    scope: CoroutineScope,
    store: DataStore<Preferences>,
    videoQuality: MutableState<String>,
    showVideoQualityMenu: MutableState<Boolean>,
    autoPlay: MutableState<Boolean>,
    downloadQuality: MutableState<String>,
    showDownloadQMenu: MutableState<Boolean>,
    wifiOnly: MutableState<Boolean>,
    showCellularDialog: MutableState<Boolean>,
) {
    SettingsGroup {
        VideoDownloadsGroupContent(
            scope,
            store,
            videoQuality,
            showVideoQualityMenu,
            autoPlay,
            downloadQuality,
            showDownloadQMenu,
            wifiOnly,
            showCellularDialog,
        )
    }
}

@Composable
internal fun SupportAboutGroupItem(
  context: Context,
  scope: CoroutineScope,
  showHelpDialog: MutableState<Boolean>,
  showClearCacheDialog: MutableState<Boolean>,
  showDeviceSettingsDialog: MutableState<Boolean>,
  isCheckingUpdate: MutableState<Boolean>,
  manualUpdateInfo: MutableState<AppUpdateInfo?>
) {
  SettingsGroup {
    SettingsNavRow(
      icon = Icons.Default.SupportAgent,
      title = "Help & Support",
      onClick = { showHelpDialog.value = true }
    )
    SettingsDivider()
    SettingsNavRow(
      icon = Icons.Default.CleaningServices,
      title = "Clear Cache",
      onClick = { showClearCacheDialog.value = true }
    )
    SettingsDivider()
    SettingsNavRow(
      icon = Icons.Default.Tune,
      title = "Recommended Device Settings",
      subtitle = "Notifications, Battery, PiP",
      onClick = { showDeviceSettingsDialog.value = true }
    )
    SettingsDivider()
    SettingsNavRow(
      icon = Icons.Default.Star,
      title = "Rate Flicka",
      onClick = {
        val playStoreIntent = Intent(
          Intent.ACTION_VIEW,
          Uri.parse("https://play.google.com/store/apps/details?id=buzz.flicka.app")
        )
        try { context.startActivity(playStoreIntent) } catch (e: Exception) {
          // If starting the Play Store intent throws for any reason, for example when no app can
          // handle the link, a short toast is shown instead of the crash.
          Toast.makeText(context, "Play Store not available", Toast.LENGTH_SHORT).show()
        }
      }
    )
    SettingsDivider()
    SettingsNavRow(
      icon = Icons.Default.PrivacyTip,
      title = "Privacy Policy",
      onClick = {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/privacy")))
      }
    )
    SettingsDivider()
    SettingsNavRow(
      icon = Icons.Default.Gavel,
      title = "Terms of Service",
      onClick = {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/terms")))
      }
    )
    SettingsDivider()

    // ── Check for updates ────────────────────────────────────────────────────
    val currentVersionName = remember { AppUpdateHelper.getCurrentVersionName(context) }
    // While the check runs, the subtitle reads "Checking…"; otherwise it shows the version name
    // that was remembered when this composable first entered composition.
    SettingsNavRow(
      icon = Icons.Default.SystemUpdate,
      title = "Check for Updates",
      subtitle = if (isCheckingUpdate.value) "Checking\u2026" else "v$currentVersionName",
      onClick = {
        if (!isCheckingUpdate.value) {
          // The flag is set synchronously inside the click, before the coroutine starts, so a
          // second tap sees it and cannot launch a parallel check.
          isCheckingUpdate.value = true
          scope.launch {
            try {
              val info = AppUpdateHelper.checkUpdate(context)
              // The flag is cleared here and again in the catch branch, so both outcomes bring the
              // subtitle back to the version name.
              isCheckingUpdate.value = false
              if (info.hasUpdate) {
                // An available update is published through manualUpdateInfo, and whoever observes
                // that state shows it; nothing in this code resets it.
                manualUpdateInfo.value = info
              } else {
                Toast.makeText(
                  context,
                  "\u2713 You are running the latest version (v$currentVersionName)",
                  Toast.LENGTH_SHORT
                ).show()
              }
            } catch (e: Exception) {
              isCheckingUpdate.value = false
              Toast.makeText(context, "Could not check for updates. Try again later.", Toast.LENGTH_SHORT).show()
            }
          }
        }
      }
    )
  }
}
