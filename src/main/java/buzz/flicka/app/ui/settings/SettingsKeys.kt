package buzz.flicka.app.ui.settings

import androidx.datastore.preferences.core.booleanKey
import androidx.datastore.preferences.core.stringKey

/**
 * DataStore saves values under these string names. Renaming one leaves earlier saved values
 * unread.
 */
internal object SettingsKeys {
    val VIDEO_QUALITY = stringKey("video_quality")
    val AUTO_PLAY = booleanKey("auto_play")
    val DOWNLOAD_QUALITY = stringKey("download_quality")
    val WIFI_ONLY_DOWNLOAD = booleanKey("wifi_only_download")
    val NEW_MOVIE_ALERTS = booleanKey("new_movie_alerts")
    val SUB_REMINDERS = booleanKey("sub_reminders")
    val PROMO_OFFERS = booleanKey("promo_offers")
}
