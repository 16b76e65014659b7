/*
 * Reads the stored settings once and copies each into the caller's state holders, using a default
 * when a key has never been saved: "Auto" video quality, "HD" downloads, promo offers off, and the
 * other four switches on.
 */
package buzz.flicka.app.ui.settings

import androidx.compose.runtime.MutableState
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.first

suspend fun loadSettings(
    dataStore: DataStore<Preferences>,
    videoQuality: MutableState<String>,
    autoPlay: MutableState<Boolean>,
    downloadQuality: MutableState<String>,
    wifiOnly: MutableState<Boolean>,
    newMovieAlerts: MutableState<Boolean>,
    subReminders: MutableState<Boolean>,
    promoOffers: MutableState<Boolean>
) {
    // first() takes one snapshot of the store, so later changes to it do not reach these states.
    val prefs = dataStore.data.first()
    videoQuality.value = prefs[SettingsKeys.VIDEO_QUALITY] ?: "Auto"
    autoPlay.value = prefs[SettingsKeys.AUTO_PLAY] ?: true
    downloadQuality.value = prefs[SettingsKeys.DOWNLOAD_QUALITY] ?: "HD"
    wifiOnly.value = prefs[SettingsKeys.WIFI_ONLY_DOWNLOAD] ?: true
    newMovieAlerts.value = prefs[SettingsKeys.NEW_MOVIE_ALERTS] ?: true
    subReminders.value = prefs[SettingsKeys.SUB_REMINDERS] ?: true
    promoOffers.value = prefs[SettingsKeys.PROMO_OFFERS] ?: false
}
