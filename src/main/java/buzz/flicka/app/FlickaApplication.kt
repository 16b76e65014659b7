/*
 * Application subclass that stores itself in a companion field when the process starts, then
 * initialises OneSignalManager, AppPresenceTracker and DownloadRepository with the application.
 */
package buzz.flicka.app

import android.app.Application
import buzz.flicka.app.core.analytics.AppPresenceTracker
import buzz.flicka.app.core.push.OneSignalManager
import buzz.flicka.app.data.download.DownloadRepository

class FlickaApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // app is set before the init calls, so instance already works inside them; reading it
        // before onCreate throws, since the lateinit field is still unset.
        app = this
        OneSignalManager.init(this)
        AppPresenceTracker.init(this)
        DownloadRepository.init(this)
    }

    companion object {
        private lateinit var app: FlickaApplication

        // Callers use both forms: FlickaApplication.instance and FlickaApplication.getInstance().
        @get:JvmName("instance")
        val instance: FlickaApplication get() = app

        fun getInstance(): FlickaApplication = app
    }
}
