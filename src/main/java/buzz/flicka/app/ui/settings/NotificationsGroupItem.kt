/*
 * Wraps the notification switches in a SettingsGroup container and passes the caller's scope,
 * DataStore and three switch states unchanged to NotificationsGroupContent, which reads, updates
 * and saves them.
 */
package buzz.flicka.app.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun NotificationsGroupItem(
    scope: CoroutineScope,
    store: DataStore<Preferences>,
    newMovieAlerts: MutableState<Boolean>,
    subReminders: MutableState<Boolean>,
    promoOffers: MutableState<Boolean>,
) {
    SettingsGroup {
        NotificationsGroupContent(
            scope,
            store,
            newMovieAlerts,
            subReminders,
            promoOffers,
        )
    }
}
