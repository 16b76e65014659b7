/*
 * Keeps the signed-in user's identity, display name, avatar color and subscription state in one
 * process-wide object, so screens can read them without waiting on the network. On first access it
 * restores values from a private SharedPreferences file, overlays the Firebase Auth user,
 * registers an auth-state listener and starts a background Firestore read of the user's document.
 * Each successful profile read recomputes plan status, plan name and tier, then writes everything
 * back through saveToPrefs, so the next cold start sees the last known state. currentUserFlow
 * publishes auth changes, while signOut and clearPrefs reset the cached fields and wipe the stored
 * file.
 */
package buzz.flicka.app.core.auth

import android.content.Context
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import buzz.flicka.app.FlickaApplication
import buzz.flicka.app.core.access.AccessControlRepository
import buzz.flicka.app.data.model.UserProfile
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.tasks.await

/**
 * Session state backed by Firebase Auth, the user's Firestore profile and a SharedPreferences cache.
 * Exposes the current user as a reactive stream.
 */
object UserSession {

    private val auth: FirebaseAuth = FirebaseAuth.getInstance()
    private val firestore: FirebaseFirestore = FirebaseFirestore.getInstance()
    /**
     * Scope on the IO dispatcher, used only by fetchProfileAsync; nothing here cancels it, so a
     * launched read outlives any screen.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    /**
     * If the application instance is not available, the exception is swallowed and lazy keeps null
     * for the process; every reader below uses a null check, so persistence is then skipped.
     */
    private val sharedPrefs by lazy {
        try {
            FlickaApplication.getInstance().getSharedPreferences("flicka_user_session", Context.MODE_PRIVATE)
        } catch (e: Exception) {
            null
        }
    }
    /**
     * Seeded with the current auth user so collectors get a value before the listener ever fires.
     */
    private val _currentUserFlow = MutableStateFlow<FirebaseUser?>(auth.currentUser)
    val currentUserFlow: StateFlow<FirebaseUser?> = _currentUserFlow.asStateFlow()


    // --- Core Computed Properties ---
    val currentUser: FirebaseUser?
        get() = _currentUserFlow.value ?: auth.currentUser

    /**
     * True if either source has a user; saveToPrefs stores this as is_logged_in.
     */
    val isLoggedIn: Boolean
        get() = auth.currentUser != null || _currentUserFlow.value != null

    // Fast cache values
    var cachedUid: String = ""
        private set
    /**
     * Replaced by updateFromAuthUser only for a different uid or when blank or "Guest";
     * fetchProfileAsync and updateDisplayName overwrite it directly.
     */
    var cachedDisplayName: String = ""
        private set
    /**
     * Recomputed from the first character of the name whenever the name changes, e.g. "alice"
     * gives "A"; an empty name gives "U".
     */
    var cachedInitial: String = "U"
        private set
    /**
     * Persisted as a "#AARRGGBB" string, e.g. this default is saved as "#FF0075FF".
     */
    var cachedAvatarColor: Color = Color(0xFF0075FF)
        private set

    // Subscription Plan attributes
    var cachedSubscriptionStatus: String = "none"
        private set
    var cachedPlanId: String = ""
        private set
    var cachedPlanName: String = "No Active Plan"
        private set
    /**
     * Epoch milliseconds; stored as 0 when null, and restore maps 0 or less back to null.
     */
    var cachedPlanExpiresAtMs: Long? = null
        private set

    var cachedProfile: UserProfile? = null
        private set

    /**
     * Restoring first matters: updateFromAuthUser compares the live uid against cachedUid, which
     * only holds a value once prefs are loaded.
     */
    init {
        // Load cached persistent data instantaneously to handle offline states
        restoreFromPrefs()

        // Snapshot active auth state on boot
        updateFromAuthUser(auth.currentUser)

        auth.addAuthStateListener { firebaseAuth ->
            val user = firebaseAuth.currentUser
            // Set before the null check, so collectors see sign-out even though cached fields are
            // kept.
            _currentUserFlow.value = user
            
            if (user == null) {
                // Signed out: cached values are left as they are
                return@addAuthStateListener
            }
            
            updateFromAuthUser(user)
            fetchProfileAsync(user.uid)
        }

        // If we already have a user on boot, fetch their Firestore profile
        val bootUser = auth.currentUser
        if (bootUser != null) {
            fetchProfileAsync(bootUser.uid)
        }
    }

    /**
     * With no auth user everything is wiped; otherwise saved values load only when is_logged_in
     * was true.
     */
    private fun restoreFromPrefs() {
        if (auth.currentUser == null) {
            clearPrefs()
            return
        }
        val prefs = sharedPrefs ?: return
        val isLoggedIn = prefs.getBoolean("is_logged_in", false)
        if (isLoggedIn) {
            val savedName = prefs.getString("display_name", "") ?: ""
            val savedEmail = prefs.getString("email", "") ?: ""
            val savedUid = prefs.getString("uid", "") ?: ""
            val savedAvatarColor = prefs.getString("avatar_color", "") ?: ""
            val savedPlanId = prefs.getString("plan_id", "") ?: ""
            val savedPlanName = prefs.getString("plan_name", "No Active Plan") ?: "No Active Plan"
            val savedPlanExpiresAt = prefs.getLong("expires_at_ms", 0L).takeIf { it > 0L }
            val savedSubStatus = prefs.getString("subscription_status", "none") ?: "none"
            
            cachedUid = savedUid
            // Name falls back to the email part before "@"; if both are blank, name and initial
            // keep their current values.
            if (savedName.isNotBlank()) {
                cachedDisplayName = savedName
                cachedInitial = savedName.firstOrNull()?.uppercaseChar()?.toString() ?: "U"
            } else if (savedEmail.isNotBlank()) {
                cachedDisplayName = savedEmail.substringBefore("@")
                cachedInitial = cachedDisplayName.firstOrNull()?.uppercaseChar()?.toString() ?: "U"
            }
            if (savedAvatarColor.isNotBlank()) {
                try {
                    cachedAvatarColor = Color(android.graphics.Color.parseColor(savedAvatarColor))
                } catch (e: Exception) {
                    // Ignore malformed colors
                }
            }
            
            cachedPlanId = savedPlanId
            cachedPlanName = savedPlanName
            cachedPlanExpiresAtMs = savedPlanExpiresAt
            cachedSubscriptionStatus = savedSubStatus
            
            // Active needs status "active" or "completed" in any case plus an expiry after now,
            // e.g. "Active" expiring an hour ahead counts, a stored 0 does not.
            val isActive = (savedSubStatus.equals("active", ignoreCase = true) || savedSubStatus.equals("completed", ignoreCase = true)) && 
                           savedPlanExpiresAt != null && savedPlanExpiresAt > System.currentTimeMillis()
            val tier = if (!isActive) {
                buzz.flicka.app.data.model.SubscriptionTier.NONE
            } else {
                // An unknown plan id yields NONE even when the plan is active.
                when (savedPlanId) {
                    "pass_6h", "pass_12h", "flicka_mobile" -> buzz.flicka.app.data.model.SubscriptionTier.MOBILE
                    "pass_24h", "pass_48h", "flicka_premium" -> buzz.flicka.app.data.model.SubscriptionTier.PREMIUM
                    "pass_1w", "flicka_max" -> buzz.flicka.app.data.model.SubscriptionTier.MAX
                    "vip_1m", "vip_all_access", "flicka_vip" -> buzz.flicka.app.data.model.SubscriptionTier.VIP
                    else -> buzz.flicka.app.data.model.SubscriptionTier.NONE
                }
            }

            cachedProfile = UserProfile(
                uid = savedUid,
                email = savedEmail,
                displayName = cachedDisplayName,
                subscriptionTier = tier,
                subscriptionExpiresAt = savedPlanExpiresAt
            )
        }
    }

    /**
     * Writes a full snapshot with apply(), which commits asynchronously; any failure is swallowed
     * and memory stays as it is.
     */
    private fun saveToPrefs() {
        try {
            val prefs = sharedPrefs ?: return
            prefs.edit().apply {
                putBoolean("is_logged_in", isLoggedIn)
                // Falls back to cached values so a save without a live auth user still keeps the
                // uid and email.
                putString("uid", currentUser?.uid ?: cachedUid)
                putString("email", currentUser?.email ?: cachedProfile?.email ?: "")
                putString("display_name", cachedDisplayName)
                putString("initial", cachedInitial)
                putString("avatar_color", "#%08X".format(cachedAvatarColor.toArgb()))
                putString("plan_id", cachedPlanId)
                putString("plan_name", cachedPlanName)
                putLong("expires_at_ms", cachedPlanExpiresAtMs ?: 0L)
                putString("subscription_status", cachedSubscriptionStatus)
                apply()
            }
        } catch (e: Exception) {
            // Ignore SharedPreferences failure
        }
    }

    /**
     * The flow is set to null here so subscribers see sign-out regardless of when the auth
     * listener runs.
     */
    fun signOut() {
        try {
            auth.signOut()
        } catch (e: Exception) {
            // Ignore sign-out errors
        }
        clearPrefs()
        AccessControlRepository.clearCache()
        _currentUserFlow.value = null
    }

    /**
     * Resets every cached field to its signed-out default, in memory as well as on disk.
     */
    private fun clearPrefs() {
        try {
            sharedPrefs?.edit()?.clear()?.apply()
        } catch (e: Exception) {
            // Ignore
        }
        cachedUid = ""
        cachedDisplayName = ""
        cachedInitial = "G"
        cachedAvatarColor = Color(0xFF0075FF)
        cachedProfile = null
        cachedSubscriptionStatus = "none"
        cachedPlanId = ""
        cachedPlanName = "No Active Plan"
        cachedPlanExpiresAtMs = null
    }

    /**
     * A null user resets the cache and wipes prefs; otherwise the uid is taken and the name chosen
     * from display name, then email prefix, then "User".
     */
    private fun updateFromAuthUser(user: FirebaseUser?) {
        if (user == null) {
            cachedUid = ""
            cachedDisplayName = ""
            cachedInitial = ""
            cachedProfile = null
            cachedSubscriptionStatus = "none"
            cachedPlanId = ""
            cachedPlanName = "No Active Plan"
            cachedPlanExpiresAtMs = null
            clearPrefs()
            return
        }
        // Another account than the cached one does not keep the previous user's name.
        val isOtherUser = user.uid != cachedUid
        cachedUid = user.uid
        val name = user.displayName?.takeIf { it.isNotBlank() }
            ?: user.email?.substringBefore("@")
            ?: "User"
            
        // Initialize user displays if not already loaded from prefs
        if (isOtherUser || cachedDisplayName.isBlank() || cachedDisplayName == "Guest") {
            cachedDisplayName = name
            cachedInitial = cachedDisplayName.firstOrNull()?.uppercaseChar()?.toString() ?: "U"
        }
        saveToPrefs()
    }

    /**
     * Reads users/{uid} on the IO scope; a missing document or any exception leaves the cache
     * untouched.
     */
    fun fetchProfileAsync(uid: String) {
        scope.launch {
            try {
                val doc = firestore.collection("users").document(uid).get().await()
                if (doc.exists()) {
                    // A displayName equal to the uid is ignored, keeping the current name.
                    val name = doc.getString("displayName")?.takeIf { it.isNotBlank() && it != uid }
                    if (name != null) {
                        cachedDisplayName = name
                        cachedInitial = cachedDisplayName.firstOrNull()?.uppercaseChar()?.toString() ?: "U"
                    }
                    
                    val colorHex = doc.getString("avatarColorHex")
                    if (colorHex != null) {
                        try {
                            cachedAvatarColor = Color(android.graphics.Color.parseColor(colorHex))
                        } catch (e: Exception) {
                            // Ignore
                        }
                    }
                    
                    val subStatus = doc.getString("subscriptionStatus") ?: "none"
                    // The plan id comes from planId, else subscriptionTier, else "".
                    val planId = doc.getString("planId") ?: doc.getString("subscriptionTier") ?: ""
                    // Expiry comes from the first present of three timestamp fields, else the
                    // numeric subscriptionExpiresAtMs field.
                    val expiresAtTimestamp = doc.getTimestamp("subscriptionExpiresAt") ?: doc.getTimestamp("currentPeriodEnd") ?: doc.getTimestamp("expiresAt")
                    val expiresAtMs = expiresAtTimestamp?.toDate()?.time ?: doc.getLong("subscriptionExpiresAtMs")
                    
                    val isActive = (subStatus.equals("active", ignoreCase = true) || subStatus.equals("completed", ignoreCase = true)) && 
                                   expiresAtMs != null && expiresAtMs > System.currentTimeMillis()
                    
                    // Inactive plans collapse to "none", "" and null, and "completed" is stored as
                    // "active", so prefs only ever hold an active plan.
                    cachedSubscriptionStatus = if (isActive) "active" else "none"
                    cachedPlanId = if (isActive) planId else ""
                    cachedPlanExpiresAtMs = if (isActive) expiresAtMs else null
                    // An active but unknown id is named "Active Member".
                    cachedPlanName = if (!isActive) {
                        "No Active Plan"
                    } else {
                        when (planId) {
                            "pass_6h" -> "6-Hour Pass"
                            "pass_12h" -> "12-Hour Pass"
                            "pass_24h" -> "24-Hour Daily Pass"
                            "pass_48h" -> "48-Hour Weekend Pass"
                            "pass_1w" -> "1-Week Pass"
                            "vip_all_access", "monthly", "vip_1m", "flicka_vip" -> "1-Month VIP Pass"
                            "flicka_max", "flicka_premium" -> "VIP All-Access"
                            "flicka_mobile" -> "Mobile Pass"
                            else -> "Active Member"
                        }
                    }
                    // An active but unknown id still gets NONE here.
                    val tier = if (!isActive) {
                        buzz.flicka.app.data.model.SubscriptionTier.NONE
                    } else {
                        when (planId) {
                            "vip_all_access", "monthly", "vip_1m", "flicka_vip" -> buzz.flicka.app.data.model.SubscriptionTier.VIP
                            "flicka_max", "pass_1w" -> buzz.flicka.app.data.model.SubscriptionTier.MAX
                            "flicka_premium", "pass_48h", "pass_24h" -> buzz.flicka.app.data.model.SubscriptionTier.PREMIUM
                            "flicka_mobile", "pass_6h", "pass_12h" -> buzz.flicka.app.data.model.SubscriptionTier.MOBILE
                            else -> buzz.flicka.app.data.model.SubscriptionTier.NONE
                        }
                    }
                    
                    cachedProfile = UserProfile(
                        uid = uid,
                        email = doc.getString("email") ?: (auth.currentUser?.email ?: ""),
                        displayName = cachedDisplayName,
                        subscriptionTier = tier,
                        subscriptionExpiresAt = expiresAtMs
                    )
                    // Saved only after the whole document is processed; an exception thrown
                    // earlier leaves the fields set so far in memory but unsaved.
                    saveToPrefs()
                }
            } catch (e: Exception) {
                // Ignore Firestore errors (cached profile remains active)
            }
        }
    }

    /**
     * Local only: no Firestore write happens here, so a later profile fetch can overwrite the
     * name.
     */
    fun updateDisplayName(newName: String) {
        cachedDisplayName = newName
        cachedInitial = newName.firstOrNull()?.uppercaseChar()?.toString() ?: "U"
        saveToPrefs()
    }

    /**
     * Persisted locally as a hex string; the next Firestore fetch replaces it if the document has
     * avatarColorHex.
     */
    fun updateAvatarColor(newColor: Color) {
        cachedAvatarColor = newColor
        saveToPrefs()
    }
}
