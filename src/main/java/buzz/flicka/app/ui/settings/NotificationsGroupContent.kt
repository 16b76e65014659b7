/*
 * Shows three notification switches separated by dividers. On each toggle, the new value goes
 * first into the caller's MutableState, so the switch redraws at once, and is then handed to
 * saveBool with the caller's scope, the DataStore and that switch's own SettingsKeys entry. The
 * caller owns all the state holders and the scope; this composable only reads and writes them.
 */
package buzz.flicka.app.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocalOffer
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun NotificationsGroupContent(
    scope: CoroutineScope,
    store: DataStore<Preferences>,
    newMovieAlerts: MutableState<Boolean>,
    subReminders: MutableState<Boolean>,
    promoOffers: MutableState<Boolean>,
) {
    SettingsSwitchRow(Icons.Default.Movie, "New Movie Alerts", newMovieAlerts.value) {
        // Changing the state before saving keeps the UI in step with the tap, even while the store
        // write is still pending.
        newMovieAlerts.value = it
        saveBool(scope, store, SettingsKeys.NEW_MOVIE_ALERTS, it)
    }
    SettingsDivider()
    SettingsSwitchRow(Icons.Default.Notifications, "Subscription Reminders", subReminders.value) {
        subReminders.value = it
        saveBool(scope, store, SettingsKeys.SUB_REMINDERS, it)
    }
    SettingsDivider()
    SettingsSwitchRow(Icons.Default.LocalOffer, "Promotional Offers", promoOffers.value) {
        promoOffers.value = it
        saveBool(scope, store, SettingsKeys.PROMO_OFFERS, it)
    }
}
