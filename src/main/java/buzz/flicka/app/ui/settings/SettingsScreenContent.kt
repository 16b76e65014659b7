/*
 * Lays out the settings screen as one lazy list that alternates fixed header rows with three
 * section items. Each section gets the shared scope, and gets the data store or context and the
 * subset of hoisted states it reads and writes. All screen state arrives through the constructor,
 * so the owner holds it across recompositions. After the list, an update dialog is composed
 * whenever a manual check has stored update info.
 */
package buzz.flicka.app.ui.settings

import android.content.Context
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import buzz.flicka.app.core.update.AppUpdateDialog
import buzz.flicka.app.core.update.AppUpdateInfo
import kotlinx.coroutines.CoroutineScope

/**
 * Body of the settings screen: the scrolling list of setting sections, plus the update dialog
 * once a manual update check has found an update.
 */
internal class SettingsScreenContent(
    private val scope: CoroutineScope,
    private val dataStore: DataStore<Preferences>,
    private val context: Context,
    private val videoQuality: MutableState<String>,
    private val showVideoQualityMenu: MutableState<Boolean>,
    private val autoPlay: MutableState<Boolean>,
    private val downloadQuality: MutableState<String>,
    private val showDownloadQMenu: MutableState<Boolean>,
    private val wifiOnly: MutableState<Boolean>,
    private val showCellularDialog: MutableState<Boolean>,
    private val newMovieAlerts: MutableState<Boolean>,
    private val subReminders: MutableState<Boolean>,
    private val promoOffers: MutableState<Boolean>,
    private val showHelpDialog: MutableState<Boolean>,
    private val showClearCacheDialog: MutableState<Boolean>,
    private val showDeviceSettingsDialog: MutableState<Boolean>,
    private val isCheckingUpdate: MutableState<Boolean>,
    private val manualUpdateInfo: MutableState<AppUpdateInfo?>,
) {
  @Composable
  operator fun invoke(
    padding: PaddingValues,
  ) {
    // The inner padding passed in is applied to the list as a whole, and the 40 dp bottom content
    // padding adds scrollable space after the last row.
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(padding),
        contentPadding = PaddingValues(bottom = 40.dp),
    ) {
      // Header rows come from SettingsFixedRows as ready-made content lambdas, so they go straight
      // to item without being wrapped.
      item(content = SettingsFixedRows.videoDownloadsHeader)
      // Each section keeps no state of its own: it lives only in the MutableStates passed in here.
      item {
        VideoDownloadsGroupItem(
            scope,
            dataStore,
            videoQuality,
            showVideoQualityMenu,
            autoPlay,
            downloadQuality,
            showDownloadQMenu,
            wifiOnly,
            showCellularDialog,
        )
      }
      // The notifications section receives no dialog or menu flags, only its three toggles plus
      // the scope and store.
      item(content = SettingsFixedRows.notificationsHeader)
      item {
        NotificationsGroupItem(
            scope,
            dataStore,
            newMovieAlerts,
            subReminders,
            promoOffers,
        )
      }
      // The support section takes the context and the update-check states, and it can fill
      // manualUpdateInfo, which the check below reacts to.
      item(content = SettingsFixedRows.supportAboutHeader)
      item {
        SupportAboutGroupItem(
            context,
            scope,
            showHelpDialog,
            showClearCacheDialog,
            showDeviceSettingsDialog,
            isCheckingUpdate,
            manualUpdateInfo,
        )
      }
      // The spacer row sits inside the list, so it adds to the 40 dp content padding rather than
      // replacing it.
      item(content = SettingsFixedRows.bottomSpacer)
    }
    // Reading the state here makes this composable recompose when it changes, so storing info
    // shows the dialog and clearing it hides the dialog.
    if (manualUpdateInfo.value != null) {
      // The !! rests on the null check just above. The dismiss lambda resets the info to null,
      // which removes the dialog on the next recomposition.
      AppUpdateDialog(
          manualUpdateInfo.value!!,
          { manualUpdateInfo.value = null },
      )
    }
  }
}
