package buzz.flicka.app.data.download

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import buzz.flicka.app.MainActivity
import buzz.flicka.app.R
import buzz.flicka.app.ui.common.formatPosterUrl
import buzz.flicka.app.ui.navigation.Screen

import coil.Coil
import coil.request.ImageRequest
import coil.request.SuccessResult

import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Shows system-tray notifications for movie downloads.
 *
 * - The movie poster is used as the large icon (or the Flicka logo as fallback).
 * - Small status-bar icon is a download arrow.
 * - Progress notifications show download progress %, speed and ETA.
 * - On completion, a distinct "Download Complete" notification is shown.
 * - One notification per movie, keyed by the movie ID so multiple downloads
 *   don't overwrite each other.
 *
 * The channel uses IMPORTANCE_LOW; the started and progress notifications use
 * PRIORITY_LOW, the completion notification uses PRIORITY_HIGH.
 */
object DownloadNotificationHelper {

    internal const val CHANNEL_ID = "flicka_offline_downloads"
    private const val CHANNEL_NAME = "Flicka Downloads"

    // Cache of movieId -> decoded poster, loaded once per movie
    private val posterBitmaps = ConcurrentHashMap<String, Bitmap>()

    // Background coroutine scope for image fetching
    private val scope = CoroutineScope(Dispatchers.IO)

    // Movies whose "started" notification waits for its poster; progress, completion or a cancel
    // takes the movie out, so a late poster posts nothing over them.
    private val pendingStarted = ConcurrentHashMap.newKeySet<String>()

    /**
     * Loads the movie poster with Coil, or takes it from the in-memory cache.
     * Invokes [onLoaded] with the poster bitmap, falling back to the Flicka logo
     * (or null if that can't be decoded either).
     */
    private fun getOrLoadPoster(
        context: Context,
        movieId: String,
        posterUrl: String?,
        onLoaded: (Bitmap?) -> Unit
    ) {
        // On a cache hit or a blank URL, onLoaded runs on the caller's thread. Otherwise it runs
        // later on an IO thread.
        val cached = posterBitmaps[movieId]
        if (cached != null) {
            onLoaded(cached)
            return
        }

        val fallbackLogoBitmap = try {
            BitmapFactory.decodeResource(context.resources, R.drawable.ic_flicka_logo_notif)
        } catch (e: Exception) {
            null
        }

        if (posterUrl.isNullOrBlank()) {
            // The logo is cached under this movie, so later calls won't fetch a poster for it
            // until cancelDownloadNotification clears the entry.
            if (fallbackLogoBitmap != null) posterBitmaps[movieId] = fallbackLogoBitmap
            onLoaded(fallbackLogoBitmap)
            return
        }

        scope.launch {
            try {
                val fullUrl = posterUrl.formatPosterUrl()
                val request = ImageRequest.Builder(context)
                    .data(fullUrl)
                    .allowHardware(false) // software bitmap for the notification icon
                    .build()
                val result = Coil.imageLoader(context).execute(request)
                if (result is SuccessResult) {
                    // A drawable that is not a BitmapDrawable falls back to the logo, and the logo
                    // is then cached for this movie.
                    val loadedBitmap = (result.drawable as? BitmapDrawable)?.bitmap ?: fallbackLogoBitmap
                    if (loadedBitmap != null) {
                        posterBitmaps[movieId] = loadedBitmap
                    }
                    onLoaded(loadedBitmap)
                } else {
                    // Failed loads are not cached, so the next call for this movie tries the URL
                    // again.
                    onLoaded(fallbackLogoBitmap)
                }
            } catch (e: Exception) {
                onLoaded(fallbackLogoBitmap)
            }
        }
    }

    private fun createContentIntent(context: Context, movieId: String): PendingIntent {
        val intent = Intent(context, MainActivity::class.java).apply {
            // With CLEAR_TOP and SINGLE_TOP, an existing MainActivity on top is reused, and the
            // extra arrives through onNewIntent.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("target_route", Screen.Downloads.route)
        }
        // The request code is the movie's hash, so each movie keeps its own PendingIntent.
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing one. FLAG_IMMUTABLE is required
        // when targeting Android 12 and later.
        return PendingIntent.getActivity(
            context,
            movieId.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * Show the initial "Download Started" notification.
     */
    fun showDownloadStartedNotification(
        context: Context,
        movieId: String,
        title: String,
        posterUrl: String? = null
    ) {
        ensureChannel(context)
        pendingStarted += movieId

        getOrLoadPoster(context, movieId, posterUrl) { posterBitmap ->
            if (!pendingStarted.remove(movieId)) return@getOrLoadPoster
            val contentIntent = createContentIntent(context, movieId)

            val builder = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification_download)
                .setContentTitle("⬇ Download Started")
                .setContentText("Downloading \"$title\"… Tap to check Downloads.")
                .setStyle(NotificationCompat.BigTextStyle().bigText("Downloading \"$title\" for offline playback. Tap to view download status in the Downloads tab."))
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setProgress(100, 0, false) // starts at 0%
                .setContentIntent(contentIntent)

            if (posterBitmap != null) {
                builder.setLargeIcon(posterBitmap)
            }

            try {
                // Started, progress and complete notifications share this ID, so each replaces the
                // previous one. Two movies whose IDs hash alike share one notification.
                NotificationManagerCompat.from(context).notify(movieId.hashCode(), builder.build())
            } catch (e: SecurityException) { /* POST_NOTIFICATIONS not granted */ }
        }
    }

    /**
     * Show or update the download-progress notification.
     *
     * @param context       App context.
     * @param movieId       Movie ID - its hash is used as the notification ID.
     * @param title         Movie title shown in the notification.
     * @param posterUrl     Not used here; the poster cached by an earlier notification is shown.
     * @param progressPercent 0-100 indicating how far along the download is.
     * @param speedStr      Human-readable speed string e.g. "1.2 MB/s".
     * @param etaStr        ETA string e.g. "2m 14s" or empty if unknown.
     */
    fun updateDownloadProgress(
        context: Context,
        movieId: String,
        title: String,
        posterUrl: String? = null,
        progressPercent: Int,
        speedStr: String,
        etaStr: String
    ) {
        ensureChannel(context)
        pendingStarted -= movieId

        // Use the already-cached poster so progress updates don't load it again
        var posterBitmap = posterBitmaps[movieId]
        // The logo decoded here is not cached, so it is decoded again on every update until a
        // poster is cached.
        if (posterBitmap == null) {
            // Fall back to the Flicka logo in case the poster fetch hasn't completed yet
            try {
                posterBitmap = BitmapFactory.decodeResource(context.resources, R.drawable.ic_flicka_logo_notif)
            } catch (e: Exception) {
                posterBitmap = null
            }
        }

        val contentIntent = createContentIntent(context, movieId)

        // For example, 140 shows as 100 and -5 as 0.
        val safeProgress = progressPercent.coerceIn(0, 100)
        val stats = buildString {
            // This gives "42% • 1.2 MB/s • ETA 2m 14s". An ETA without a speed is dropped, so that
            // case shows "42% complete".
            if (speedStr.isNotBlank() && etaStr.isNotBlank()) {
                append("$safeProgress% • $speedStr • ETA $etaStr")
            } else if (speedStr.isNotBlank()) {
                append("$safeProgress% • $speedStr")
            } else {
                append("$safeProgress% complete")
            }
        }

        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification_download)
            .setContentTitle("⬇ Downloading $title")
            .setContentText(stats)
            .setStyle(NotificationCompat.BigTextStyle().bigText("Downloading \"$title\" for offline playback.\n$stats"))
            .setProgress(100, safeProgress, false)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(contentIntent)

        if (posterBitmap != null) {
            builder.setLargeIcon(posterBitmap)
        }

        try {
            NotificationManagerCompat.from(context).notify(movieId.hashCode(), builder.build())
        } catch (e: SecurityException) { /* POST_NOTIFICATIONS not granted */ }
    }

    /**
     * Show the "Download Complete" notification.
     *
     * It replaces the ongoing progress notification (same ID) with one that is
     * not ongoing and auto-cancels on tap, directing the user to the Downloads tab.
     */
    fun showDownloadCompleteNotification(
        context: Context,
        movieId: String,
        title: String,
        posterUrl: String? = null
    ) {
        ensureChannel(context)
        pendingStarted -= movieId

        getOrLoadPoster(context, movieId, posterUrl) { posterBitmap ->
            val contentIntent = createContentIntent(context, movieId)

            val builder = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification_download)
                .setContentTitle("✅ Download Complete")
                .setContentText("\"$title\" is ready to watch offline! Tap to open.")
                .setStyle(NotificationCompat.BigTextStyle().bigText("\"$title\" was successfully saved to your device. Tap to open Downloads and watch now."))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setProgress(0, 0, false)
                .setOngoing(false)
                .setAutoCancel(true)
                .setContentIntent(contentIntent)

            if (posterBitmap != null) {
                builder.setLargeIcon(posterBitmap)
            }

            try {
                NotificationManagerCompat.from(context).notify(movieId.hashCode(), builder.build())
            } catch (e: SecurityException) { /* POST_NOTIFICATIONS not granted */ }
        }
    }

    /**
     * Cancel the movie's download notification and drop its cached poster.
     */
    fun cancelDownloadNotification(context: Context, movieId: String) {
        pendingStarted -= movieId
        try {
            NotificationManagerCompat.from(context).cancel(movieId.hashCode())
        } catch (e: Exception) { /* ignore */ }
        
        // Cleanup memory cache bitmap
        posterBitmaps.remove(movieId)
    }

    // Private helpers

    internal fun ensureChannel(context: Context) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        // Once the channel exists, a repeat create keeps the importance the user or system set.
        // Only the name and description can change.
        val channel = NotificationChannel(
            CHANNEL_ID,
            CHANNEL_NAME,
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Offline movie download progress and completion notifications"
            setShowBadge(true)
        }
        nm?.createNotificationChannel(channel)
    }
}
