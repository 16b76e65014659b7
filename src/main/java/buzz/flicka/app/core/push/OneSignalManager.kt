/*
 * Wraps the OneSignal SDK in one shared object: init sets the SDK up once and sends notification
 * taps to AppNavigationManager, while the other methods pass permission, login, logout and email
 * calls to OneSignal on coroutines. The other methods don't check isInitialized, so they rely on
 * init having run first.
 */
package buzz.flicka.app.core.push

import android.content.Context
import buzz.flicka.app.ui.navigation.AppNavigationManager
import com.onesignal.OneSignal
import com.onesignal.debug.LogLevel
import com.onesignal.notifications.INotificationClickEvent
import com.onesignal.notifications.INotificationClickListener
import com.onesignal.user.subscriptions.IPushSubscriptionObserver
import com.onesignal.user.subscriptions.PushSubscriptionChangedState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object OneSignalManager {
    const val ONESIGNAL_APP_ID = "YOUR_ONESIGNAL_APP_ID"

    /**
     * Set only after initWithContext and the click listener both succeed, so a failed init is
     * tried again on the next call.
     */
    private var isInitialized = false
    /**
     * Holds the registered observer; each call to setupPushSubscriptionObserver builds and adds a
     * new one.
     */
    private var pushSubscriptionObserver: IPushSubscriptionObserver? = null

    fun init(context: Context) {
        if (isInitialized) return

        try {
            // Desativar debug e logs da library
            OneSignal.Debug.logLevel = LogLevel.NONE

            OneSignal.initWithContext(context.applicationContext, ONESIGNAL_APP_ID)

            // ao clicar na notification push, abrir a rota vinda do JSON (ou a screen de notifications)
            OneSignal.Notifications.addClickListener(object : INotificationClickListener {
                override fun onClick(event: INotificationClickEvent) {
                    val data = event.notification.additionalData
                    // Takes the first non-blank value among target_route, targetRoute and route;
                    // e.g. {"targetRoute":"profile"} opens profile, and missing data or blank keys
                    // fall back to notifications.
                    val routeFromPush = data?.optString("target_route")?.takeIf { it.isNotBlank() }
                        ?: data?.optString("targetRoute")?.takeIf { it.isNotBlank() }
                        ?: data?.optString("route")?.takeIf { it.isNotBlank() }
                        ?: "notifications"

                    // navegar para essa rota
                    AppNavigationManager.navigateTo(routeFromPush)
                }
            })

            isInitialized = true
        } catch (e: Exception) {
            // erro controlado
        }
    }

    // configurar observer da push subscription
    fun setupPushSubscriptionObserver(context: Context) {
        try {
            pushSubscriptionObserver = object : IPushSubscriptionObserver {
                override fun onPushSubscriptionChange(state: PushSubscriptionChangedState) {
                }
            }

            OneSignal.User.pushSubscription.addObserver(pushSubscriptionObserver!!)

        } catch (e: Exception) {
            // erro controlado
        }
    }

    // solicitar permission do utilizador para push notifications.
    fun requestPushPermission() {
        CoroutineScope(Dispatchers.Main).launch {
            OneSignal.Notifications.requestPermission(true)
        }
    }

    fun login(externalId: String) {
        // Runs without waiting: login returns before OneSignal.login finishes, and each call
        // creates a new scope.
        CoroutineScope(Dispatchers.IO).launch {
            OneSignal.login(externalId)
        }
    }

    fun logout() {
        CoroutineScope(Dispatchers.IO).launch {
            OneSignal.logout()
        }
    }

    fun setEmail(email: String) {
        CoroutineScope(Dispatchers.IO).launch {
            OneSignal.User.addEmail(email)
        }
    }
}
