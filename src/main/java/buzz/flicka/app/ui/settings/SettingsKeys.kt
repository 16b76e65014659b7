/*
 * Declares typed DataStore preference keys for settings, with some shared keys in SettingsKeys and
 * further keys at top level. Each key's name string is what is stored, so renaming a key leaves
 * previously saved values unread.
 */
package buzz.flicka.app.ui.settings

import androidx.datastore.preferences.core.booleanPreferencesKey as booleanKey
import androidx.datastore.preferences.core.stringPreferencesKey as stringKey

internal object SettingsKeys {
    val VIDEO_QUALITY = stringKey("video_quality")
    val AUTO_PLAY = booleanKey("auto_play")
    val DOWNLOAD_QUALITY = stringKey("download_quality")
    val WIFI_ONLY_DOWNLOAD = booleanKey("wifi_only_download")
    val NEW_MOVIE_ALERTS = booleanKey("new_movie_alerts")
    val SUB_REMINDERS = booleanKey("sub_reminders")
    val PROMO_OFFERS = booleanKey("promo_offers")
}

// The names SettingsScreen reads: the shared keys under their SettingsKeys names, and its own.
internal val SETTINGS_VIDEO_QUALITY = SettingsKeys.VIDEO_QUALITY
/**
 * This is the same key object as SettingsKeys.AUTO_PLAY, so both names read and write one stored
 * "auto_play" entry.
 */
internal val SETTINGS_AUTOPLAY = SettingsKeys.AUTO_PLAY
internal val SETTINGS_PLAYBACK_MODE = stringKey("playback_mode")
internal val SETTINGS_AUTONEXT = booleanKey("auto_next")
internal val SETTINGS_PIP = booleanKey("pip")
internal val SETTINGS_NOTIFICATIONS = booleanKey("notifications")
internal val SETTINGS_DATA_SAVER = booleanKey("data_saver")
