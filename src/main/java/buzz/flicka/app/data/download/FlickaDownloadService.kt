/*
 * start() goes through startForegroundService, after which the platform requires onStartCommand to
 * call startForeground promptly; it does so on every start, with one fixed ongoing notification on
 * the downloads channel. stop() ends the service whenever it is called, whatever the download
 * state.
 */
package buzz.flicka.app.data.download

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import buzz.flicka.app.R

/**
 * Foreground service that keeps the process alive while DownloadRepository's downloads run; the
 * downloads themselves and their per-movie notifications stay in DownloadRepository.
 */
class FlickaDownloadService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The service's own notification shares the per-movie notifications' channel.
        DownloadNotificationHelper.ensureChannel(this)
        val notification = NotificationCompat.Builder(this, DownloadNotificationHelper.CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification_download)
            .setContentTitle("Flicka downloads")
            .setContentText("Downloading for offline playback")
            .setOngoing(true)
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The id is the hash of a constant string, so repeated starts update one notification;
            // on API 29+ the foreground type passed must be one the manifest declares for the
            // service.
            startForeground(FOREGROUND_ID.hashCode(), notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(FOREGROUND_ID.hashCode(), notification)
        }
        // If the process is killed, the system does not recreate the service; only a new start()
        // brings it back.
        return START_NOT_STICKY
    }

    companion object {
        private const val FOREGROUND_ID = "flicka_download_service"

        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, FlickaDownloadService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, FlickaDownloadService::class.java))
        }
    }
}
