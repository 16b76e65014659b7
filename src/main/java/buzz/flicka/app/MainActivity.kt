/*
 * Hosts the app's single Compose screen and, on a cold launch, shows a splash before the
 * navigation graph. It also sends incoming intents (notification extras, custom-scheme links and
 * web links) to screens through AppNavigationManager. On create it asks for missing media and
 * notification permissions, sets up push and notification listeners, and starts a background
 * purchase preload. An update check runs when the composition first starts and again on each
 * resume; any result with hasUpdate goes into mandatoryUpdateFlow, which the composition collects
 * to show a dialog that ignores dismissal. Lifecycle callbacks report presence and enter
 * picture-in-picture when the user leaves from a player route.
 */
package buzz.flicka.app

import android.Manifest
import android.app.PictureInPictureParams
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.lifecycleScope
import buzz.flicka.app.core.analytics.AppPresenceTracker
import buzz.flicka.app.core.notification.FlickaNotificationManager
import buzz.flicka.app.core.push.OneSignalManager
import buzz.flicka.app.core.update.AppUpdateDialog
import buzz.flicka.app.core.update.AppUpdateHelper
import buzz.flicka.app.core.update.AppUpdateInfo
import buzz.flicka.app.ui.navigation.AppNavigationManager
import buzz.flicka.app.ui.navigation.FlickaNavGraph
import buzz.flicka.app.ui.navigation.Screen
import buzz.flicka.app.ui.splash.FlickaSplash
import buzz.flicka.app.ui.theme.FlickaTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    /**
     * Null means no update gate. This class only ever writes non-null values here and never resets
     * it, so once an update is found the dialog stays up for the life of this activity instance.
     */
    private val mandatoryUpdateFlow = MutableStateFlow<AppUpdateInfo?>(null)

    /**
     * Registered as a field initializer so registration happens before the activity reaches
     * STARTED, which the Activity Result API requires. The empty callback means grants and denials
     * are not acted on here.
     */
    private val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { }

    /**
     * Collects only the permissions not yet granted, chosen by API level. API 33 and above uses
     * notification plus the granular media permissions. Older levels use storage read, plus
     * storage write on API 28 and below. For example, API 29 can only ask for
     * READ_EXTERNAL_STORAGE.
     */
    private fun requestRuntimePermissions() {
        val permissions = mutableListOf<String>()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.POST_NOTIFICATIONS)
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_VIDEO) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.READ_MEDIA_VIDEO)
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.READ_MEDIA_IMAGES)
            }
        } else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE)
            }
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                }
            }
        }
        // The method runs both in onCreate and after the splash, so the second call asks only for
        // what is still missing and makes no request when nothing is.
        if (permissions.isNotEmpty()) {
            permissionLauncher.launch(permissions.toTypedArray())
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash screen library needs this before super.onCreate.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        requestRuntimePermissions()

        OneSignalManager.setupPushSubscriptionObserver(this)
        FlickaNotificationManager.init(this)
        FlickaNotificationManager.startFirestoreNotificationListener(this)

        // Preload purchases in background
        lifecycleScope.launch(Dispatchers.IO) {
            // Runs on the IO dispatcher inside lifecycleScope, so the preload is cancelled if the
            // activity is destroyed first.
            val repo = buzz.flicka.app.core.access.AccessControlRepository()
            repo.preloadPurchases()
        }

        // On the splash path the same intent is routed again in onFinished, after the navigation
        // graph is about to appear.
        handleIntentRoute(intent)

        val isDeepLink = intent?.getBooleanExtra("from_notification", false) == true || 
                         intent?.hasExtra("target_route") == true ||
                         intent?.data != null

        setContent {
            FlickaTheme {
                val context = LocalContext.current

                // In-app update check
                val mandatoryUpdate by mandatoryUpdateFlow.collectAsState()
                // Keyed on Unit, so it runs once each time this content is first composed.
                // Exceptions are swallowed, so a failed check leaves the gate in its current
                // state.
                LaunchedEffect(Unit) {
                    try {
                        val updateInfo = AppUpdateHelper.checkUpdate(context)
                        if (updateInfo.hasUpdate) {
                            mandatoryUpdateFlow.value = updateInfo
                        }
                    } catch (e: Exception) {
                        // Graceful fallback
                    }
                }

                // rememberSaveable keeps a dismissed splash dismissed across recreation, so
                // rotating the device does not replay it.
                var showSplash by rememberSaveable { mutableStateOf(!isDeepLink) }

                // Skip splash when launched from a deep link or notification
                if (isDeepLink) {
                    // Overrides any restored true value so deep-link launches always go straight
                    // to the graph.
                    showSplash = false
                }

                if (showSplash) {
                    FlickaSplash(
                        onFinished = {
                            showSplash = false
                            handleIntentRoute(intent)
                            // Request post-init permissions after splash dismisses
                            requestRuntimePermissions()
                            OneSignalManager.requestPushPermission()
                        }
                    )
                } else {
                    // The update dialog below is composed after either branch, so it overlays both
                    // the splash and the graph.
                    FlickaNavGraph()
                }

                // Render Mandatory In-App Update Gate Dialog
                mandatoryUpdate?.let { info ->
                    AppUpdateDialog(
                        updateInfo = info,
                        onDismiss = { /* Forced update: dismissal is ignored */ }
                    )
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Called on every resume as well as in onCreate, so a cold start calls it twice.
        FlickaNotificationManager.startFirestoreNotificationListener(this)
        // Report current presence
        AppPresenceTracker.onResume(
            AppNavigationManager.currentRoute
        )

        // Refresh Play Store in-app update status
        AppUpdateHelper.checkPlayStoreUpdate(this)
        // Also refresh the mandatory update gate
        lifecycleScope.launch {
            // On a cold start this runs alongside the first-composition check. Both can only write
            // a non-null value, so their order does not matter.
            try {
                val updateInfo = AppUpdateHelper.checkUpdate(this@MainActivity)
                if (updateInfo.hasUpdate) {
                    mandatoryUpdateFlow.value = updateInfo
                }
            } catch (e: Exception) {
                // Graceful fallback
            }
        }
    }

    override fun onPause() {
        super.onPause()
        AppPresenceTracker.onPause()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent makes later reads of intent, such as the splash onFinished
        // routing, see this new one and not the launch intent.
        setIntent(intent)
        handleIntentRoute(intent)
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        val currentRoute = AppNavigationManager.currentRoute
        // Prefix match, so any route beginning with player, with or without arguments, triggers
        // picture-in-picture. Failures to enter the mode are ignored.
        if (currentRoute != null && currentRoute.startsWith("player")) {
            try {
                enterPictureInPictureMode(PictureInPictureParams.Builder().build())
            } catch (e: Exception) {
                // Safe failure fallback
            }
        }
    }

    /**
     * Precedence: a non-blank target_route extra wins and returns early. Otherwise the data URI is
     * matched against the branches below in order, and the first match wins. Unmatched URIs do
     * nothing.
     */
    private fun handleIntentRoute(intent: Intent?) {
        // 1. Native target_route extra
        val nativeRoute = intent?.getStringExtra("target_route")
        if (!nativeRoute.isNullOrBlank()) {
            AppNavigationManager.navigateTo(nativeRoute)
            return
        }

        // 2. Custom/External URI Schemes and Universal Links
        val data = intent?.data ?: return
        val scheme = data.scheme ?: ""
        val host = data.host ?: ""
        val path = data.path ?: ""

        // Universal link interception for TV pairing
        if ((host == "streamapp.example" || host == "www.streamapp.example" || host == "pairing-api.example") && 
            (path.startsWith("/tv/pair") || path.startsWith("/tv/link"))) {
            // A code query parameter takes priority over the path. Otherwise both path prefixes
            // are stripped and slashes trimmed. For example, /tv/pair/ABC with no query gives /ABC
            // and then ABC, while a bare /tv/pair leaves a blank value and so no navigation.
            val code = data.getQueryParameter("code") ?: path.removePrefix("/tv/pair").removePrefix("/tv/link").takeIf { it.isNotBlank() && !it.startsWith("?") }?.trim('/') ?: ""
            val pairingId = data.getQueryParameter("pairingId") ?: ""
            if (code.isNotBlank()) {
                AppNavigationManager.navigateTo(Screen.TVPair.createRoute(code, pairingId))
            }
        }
        // Support for custom scheme link formats
        else if (scheme == "flicka" && (host == "tv" || host == "tv_pair") && (path.contains("pair") || host == "tv_pair")) {
            val code = data.getQueryParameter("code") ?: path.removePrefix("/tv").removePrefix("/pair").takeIf { it.isNotBlank() && !it.startsWith("?") }?.trim('/') ?: ""
            val pairingId = data.getQueryParameter("pairingId") ?: ""
            if (code.isNotBlank()) {
                AppNavigationManager.navigateTo(Screen.TVPair.createRoute(code, pairingId))
            }
        }
        // Custom scheme movie deep link: path /movie/{id}
        else if (scheme == "flicka" && path.startsWith("/movie/")) {
            // The host is not checked; only the path prefix and the last path segment matter. For
            // example, /movie/abc opens details for abc as a movie.
            val imdbId = data.lastPathSegment ?: ""
            if (imdbId.isNotBlank()) {
                AppNavigationManager.navigateTo(Screen.Details.createRoute(imdbId, isSeries = false))
            }
        }
        // Custom scheme series deep link: path /show/{id} or /series/{id}
        else if (scheme == "flicka" && (path.startsWith("/show/") || path.startsWith("/series/"))) {
            // Same extraction as the movie branch, but the details route is built with isSeries
            // set to true.
            val imdbId = data.lastPathSegment ?: ""
            if (imdbId.isNotBlank()) {
                AppNavigationManager.navigateTo(Screen.Details.createRoute(imdbId, isSeries = true))
            }
        }
    }
}
