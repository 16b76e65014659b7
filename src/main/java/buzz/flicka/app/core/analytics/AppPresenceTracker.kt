/*
 * Reports the app's presence and daily visits to Firestore for analytics. After init, a 20-second
 * loop on an IO coroutine runs three writes: a per-day visit record, a per-session presence
 * document, and the signed-in user's last-active time. Lifecycle calls change the shared
 * visibility and route fields and push a presence write straight away. init must run first,
 * because every write skips until the visitor and session ids are set. Every write is
 * fire-and-forget and ignores its exceptions.
 */
package buzz.flicka.app.core.analytics

import android.content.Context
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

object AppPresenceTracker {
    private const val PREFS_NAME = "flicka_analytics_prefs"
    private const val KEY_VISITOR_ID = "flicka_visitor_id_v1"

    private val firestore: FirebaseFirestore by lazy { FirebaseFirestore.getInstance() }
    private val auth: FirebaseAuth by lazy { FirebaseAuth.getInstance() }

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the heartbeat or other
     * pending writes.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var heartbeatJob: Job? = null

    /**
     * Blank until init runs; the write methods use blank ids to decide not to write.
     */
    private var visitorId: String = ""
    private var sessionId: String = ""
    /**
     * Marked volatile because lifecycle calls on the main thread write these, while IO coroutines
     * read them.
     */
    @Volatile
    private var isAppVisible: Boolean = true
    @Volatile
    private var currentRoute: String = "android://home"
    /**
     * Holds the last day written in memory only, so each process writes the daily visit at most
     * once per day.
     */
    private var lastRecordedDay: String = ""

    fun init(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        var id = prefs.getString(KEY_VISITOR_ID, null)
        if (id == null) {
            // Takes the first 16 hex characters of a random UUID with its dashes removed, giving
            // ids such as "and_" plus 16 characters, 20 in all.
            id = "and_" + UUID.randomUUID().toString().replace("-", "").take(16)
            prefs.edit().putString(KEY_VISITOR_ID, id).apply()
        }
        visitorId = id
        
        // Create a new session ID per app launch
        sessionId = "session_" + UUID.randomUUID().toString().replace("-", "").take(16)
        
        // Cancels any earlier loop before starting, so calling init again does not run two
        // heartbeats.
        startHeartbeat()
    }

    fun onResume(route: String? = null) {
        isAppVisible = true
        if (route != null) {
            currentRoute = route
        }
        writePresence()
        recordDailyVisit()
    }

    fun onPause() {
        isAppVisible = false
        writePresence()
    }

    fun updateRoute(route: String) {
        currentRoute = route
        // Route changes in the background are kept but not written; the next resume or heartbeat
        // sends them.
        if (isAppVisible) {
            writePresence()
        }
    }

    private fun startHeartbeat() {
        heartbeatJob?.cancel()
        heartbeatJob = scope.launch {
            while (isActive) {
                try {
                    recordDailyVisit()
                    writePresence()
                    updateUserLastActive()
                } catch (e: Exception) {
                    // Fail silently
                }
                // The delay sits outside the try, so cancelling the job ends the loop instead of
                // being swallowed.
                delay(20000) // 20 seconds heartbeat
            }
        }
    }

    private fun getNairobiDay(): String {
        return try {
            val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            sdf.timeZone = TimeZone.getTimeZone("Africa/Nairobi")
            sdf.format(Date())
        } catch (e: Exception) {
            // Calendar.MONTH counts from zero, which is why one is added to give the usual month
            // number.
            val cal = Calendar.getInstance(TimeZone.getTimeZone("Africa/Nairobi"))
            String.format(Locale.US, "%04d-%02d-%02d",
                cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH) + 1,
                cal.get(Calendar.DAY_OF_MONTH)
            )
        }
    }

    private fun recordDailyVisit() {
        if (visitorId.isBlank()) return
        val day = getNairobiDay()
        if (day == lastRecordedDay) return
        // The day is marked before the write is launched, so a failed write is not tried again
        // that day.
        lastRecordedDay = day

        scope.launch {
            try {
                val uid = auth.currentUser?.uid
                val data = hashMapOf(
                    "visitorId" to visitorId,
                    "day" to day,
                    "uid" to uid,
                    "platform" to "android",
                    "device" to "📱",
                    "source" to "Android App",
                    "lastSeen" to FieldValue.serverTimestamp()
                )
                // The document id joins the day and the visitor id, so repeat visits on one day
                // merge into a single document.
                firestore.collection("site_visits")
                    .document("${day}_$visitorId")
                    .set(data, SetOptions.merge())
            } catch (e: Exception) {
                // silently fail
            }
        }
    }

    private fun writePresence() {
        if (visitorId.isBlank() || sessionId.isBlank()) {
            return
        }
        scope.launch {
            try {
                val user = auth.currentUser
                val uid = user?.uid
                // Uses the display name if it is not blank, then the part of the email before "@",
                // then "Guest". A guest in the background gets "Guest [Idle 📱] · Android App".
                val displayNameRaw = user?.displayName?.takeIf { it.isNotBlank() }
                    ?: user?.email?.substringBefore("@")
                    ?: "Guest"
                
                val statusText = if (isAppVisible) "Active 📱" else "Idle 📱"
                val finalDisplayName = "$displayNameRaw [$statusText] · Android App"

                val data = hashMapOf(
                    "visitorId" to visitorId,
                    "uid" to uid,
                    "displayName" to finalDisplayName,
                    "path" to currentRoute,
                    "visible" to isAppVisible,
                    "platform" to "android",
                    "source" to "Android App",
                    "device" to "📱",
                    "lastSeen" to FieldValue.serverTimestamp()
                )
                // Each app launch writes one presence document keyed by its session id, and
                // merging overwrites only the listed fields.
                firestore.collection("site_presence")
                    .document(sessionId)
                    .set(data, SetOptions.merge())
            } catch (e: Exception) {
                // silently fail
            }
        }
    }

    private fun updateUserLastActive() {
        // Nothing is written when no user is signed in.
        val user = auth.currentUser ?: return
        scope.launch {
            try {
                val data = hashMapOf<String, Any>(
                    "lastActive" to FieldValue.serverTimestamp(),
                    "platform" to "android",
                    "appVersion" to "1.0.2"
                )
                firestore.collection("users")
                    .document(user.uid)
                    .set(data, SetOptions.merge())
            } catch (e: Exception) {
                // silently fail
            }
        }
    }
}
