/*
 * init creates the high-importance channel on Android 8 and later;
 * startFirestoreNotificationListener keeps a single snapshot listener for whoever is signed in
 * now, and each snapshot turns unseen, unread documents into calls to showSystemNotification. The
 * live listener and its uid are object-level state shared across calls, and the shown-ids set in
 * SharedPreferences is read and rewritten on every snapshot, so it only grows.
 */
package buzz.flicka.app.core.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import buzz.flicka.app.MainActivity
import buzz.flicka.app.R
import buzz.flicka.app.ui.navigation.Screen
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration

/**
 * Posts the signed-in user's Firestore notifications (collection "notifications", recipientUid)
 * as system notifications. Each document is posted once: the ids already shown are kept in
 * SharedPreferences, so reopening the app doesn't post them again. A tap opens the notification's
 * route through MainActivity's target_route extra.
 */
object FlickaNotificationManager {

    private const val CHANNEL_ID = "flicka_notifications"
    private const val CHANNEL_NAME = "Flicka Notifications"
    private const val PREFS_NAME = "flicka_notifications"
    private const val KEY_SHOWN = "shown_ids"

    /**
     * registration is the one live listener; listeningUid is the uid it was opened for, or null
     * after sign-out.
     */
    private var registration: ListenerRegistration? = null
    private var listeningUid: String? = null

    fun init(context: Context) {
        // Channels exist only from API 26 (O); below that notifications post without one, so
        // nothing is created.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        nm?.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH)
        )
    }

    /** Called on every onResume: keeps one listener, for the user signed in now. */
    fun startFirestoreNotificationListener(context: Context) {
        val uid = FirebaseAuth.getInstance().currentUser?.uid
        // Same uid with a live listener means nothing to do; a changed uid, including sign-out to
        // null, removes the old listener first.
        if (uid == listeningUid && registration != null) return
        registration?.remove()
        registration = null
        listeningUid = uid
        // After sign-out no listener is opened and listeningUid stays null, so the next resume
        // with a signed-in user opens one.
        if (uid == null) return

        // The listener holds the application context, so it does not keep the passed Activity
        // alive.
        val appContext = context.applicationContext
        val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        registration = FirebaseFirestore.getInstance().collection("notifications")
            .whereEqualTo("recipientUid", uid)
            .addSnapshotListener { snapshot, _ ->
                snapshot ?: return@addSnapshotListener
                // The stored set is copied into a new mutable set, because the set
                // SharedPreferences returns must not be modified in place.
                val shown = prefs.getStringSet(KEY_SHOWN, emptySet()).orEmpty().toMutableSet()
                for (doc in snapshot.documents) {
                    // Read documents are skipped without being recorded, so one marked unread
                    // later would still post.
                    if (doc.id in shown || doc.getBoolean("read") == true) continue
                    // The id is recorded before posting, so a notification dropped for lack of
                    // permission is not retried on later snapshots.
                    shown += doc.id
                    // Route keys are tried as for push notifications; none opens the notifications screen.
                    val route = doc.getString("target_route")?.takeIf { it.isNotBlank() }
                        ?: doc.getString("targetRoute")?.takeIf { it.isNotBlank() }
                        ?: doc.getString("route")?.takeIf { it.isNotBlank() }
                        ?: Screen.Notifications.route
                    showSystemNotification(
                        context = appContext,
                        title = doc.getString("title") ?: "Flicka Notification",
                        body = doc.getString("message") ?: "",
                        route = route
                    )
                }
                // Written once per snapshot after the loop; apply() stores asynchronously.
                prefs.edit().putStringSet(KEY_SHOWN, shown).apply()
            }
    }

    /** Posts one system notification; [route] is the route its tap opens. */
    fun showSystemNotification(context: Context, title: String, body: String, route: String) {
        // Repeating init makes the channel exist even when this is called before anything else ran
        // init; creating an existing channel again does not duplicate it.
        init(context)
        val intent = Intent(context, MainActivity::class.java).apply {
            // CLEAR_TOP with SINGLE_TOP hands these extras to a running MainActivity through
            // onNewIntent rather than stacking a new instance.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("from_notification", true)
            putExtra("target_route", route)
        }
        // Mixing in the current time gives two posts of the same text different ids, so neither
        // replaces the other; the same id is the PendingIntent request code, keeping each tap's
        // route separate under FLAG_UPDATE_CURRENT.
        val id = (title + body + System.currentTimeMillis()).hashCode()
        val pendingIntent = PendingIntent.getActivity(
            context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_flicka_logo_notif)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
        try {
            NotificationManagerCompat.from(context).notify(id, builder.build())
        } catch (e: SecurityException) { /* POST_NOTIFICATIONS not granted */ }
    }
}
