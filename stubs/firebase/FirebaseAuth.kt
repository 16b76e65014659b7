// Stand-in for Firebase Auth (com.google.firebase:firebase-auth), a sign-in service that no registry
// here serves: a plain in-memory account store with only the members the app calls. Email accounts
// are created and signed into with their password (the failures carry the codes user-not-found,
// wrong-password and email-already-in-use); a Google ID token signs into the account of its subject.
// ID tokens are opaque random strings that uidForIdToken maps back to their user (for the backend
// stand-in); auth-state listeners are called on the main thread like the real SDK's. No mail is sent.
// Tests start from no accounts with FirebaseAuth.resetForTests().
package com.google.firebase.auth

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Base64
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID
import org.json.JSONObject

class FirebaseAuth private constructor() {
    private val lock = Any()
    private val usersByEmail = HashMap<String, FirebaseUser>()
    private val passwords = HashMap<String, String>()
    private val usersByGoogleSubject = HashMap<String, FirebaseUser>()
    private val uidsByToken = LinkedHashMap<String, String>()
    private val listeners = mutableListOf<AuthStateListener>()

    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        val user = synchronized(lock) {
            val key = email.trim().lowercase()
            if (key in usersByEmail) return fail("email-already-in-use: another account already uses this email address.")
            FirebaseUser(this, newUid(), email.trim(), "password").also { usersByEmail[key] = it; passwords[it.uid] = password }
        }
        return signIn(user)
    }

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        val user = synchronized(lock) { usersByEmail[email.trim().lowercase()] }
            ?: return fail("user-not-found: there is no user record for this email address.")
        if (synchronized(lock) { passwords[user.uid] } != password) return fail("wrong-password: the password does not match this account.")
        return signIn(user)
    }

    /** A Google ID token signs into the account of its subject (its JWT "sub", else the token itself). */
    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> {
        val token = credential.idToken?.takeIf { it.isNotBlank() }
            ?: return fail("invalid-credential: the Google credential holds no ID token.")
        val claims = token.split(".").getOrNull(1)?.let {
            runCatching { JSONObject(String(Base64.decode(it, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP))) }.getOrNull()
        }
        val subject = claims?.optString("sub")?.takeIf { it.isNotBlank() } ?: token
        val user = synchronized(lock) { usersByGoogleSubject.getOrPut(subject) {
            FirebaseUser(this, newUid(), claims?.optString("email")?.takeIf { it.isNotBlank() }, "google.com").apply {
                displayName = claims?.optString("name")?.takeIf { it.isNotBlank() }
                photoUrl = claims?.optString("picture")?.takeIf { it.isNotBlank() }?.let(Uri::parse)
            }
        } }
        return signIn(user)
    }

    fun addAuthStateListener(listener: AuthStateListener) {
        synchronized(lock) { listeners += listener }
        Handler(Looper.getMainLooper()).post { listener.onAuthStateChanged(this) }
    }

    fun signOut() {
        if (currentUser != null) changeUser(null)
    }

    /** Nothing is mailed here; an unknown address fails as the real service does. */
    fun sendPasswordResetEmail(email: String): Task<Void> = synchronized(lock) {
        if (email.trim().lowercase() !in usersByEmail) fail("user-not-found: there is no user record for this email address.")
        else Tasks.forResult(null)
    }

    /** Stand-in only: the uid of the user an ID token was issued to, or null. */
    fun uidForIdToken(token: String): String? = synchronized(lock) { uidsByToken[token] }

    internal fun idToken(user: FirebaseUser, forceRefresh: Boolean): String = synchronized(lock) {
        uidsByToken.entries.lastOrNull { it.value == user.uid }?.key?.takeUnless { forceRefresh }
            ?: UUID.randomUUID().toString().replace("-", "").also { uidsByToken[it] = user.uid }
    }

    internal fun delete(user: FirebaseUser) {
        synchronized(lock) {
            usersByEmail.values.remove(user)
            usersByGoogleSubject.values.remove(user)
            passwords.remove(user.uid)
            uidsByToken.values.removeAll { it == user.uid }
        }
        if (currentUser == user) changeUser(null)
    }

    private fun signIn(user: FirebaseUser): Task<AuthResult> {
        changeUser(user)
        return Tasks.forResult(AuthResult(user))
    }

    private fun changeUser(user: FirebaseUser?) {
        currentUser = user
        val toTell = synchronized(lock) { listeners.toList() }
        Handler(Looper.getMainLooper()).post { toTell.forEach { it.onAuthStateChanged(this) } }
    }

    private fun <T> fail(message: String): Task<T> = Tasks.forException(Exception(message))

    private fun newUid() = UUID.randomUUID().toString().replace("-", "").take(28)

    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance

        /** Stand-in only: forgets every account and token and signs out; listeners stay. */
        fun resetForTests() {
            synchronized(instance.lock) {
                instance.usersByEmail.clear()
                instance.passwords.clear()
                instance.usersByGoogleSubject.clear()
                instance.uidsByToken.clear()
            }
            instance.signOut()
        }
    }
}

class FirebaseUser internal constructor(
    private val auth: FirebaseAuth,
    val uid: String,
    val email: String?,
    provider: String
) {
    var displayName: String? = null
        internal set
    var photoUrl: Uri? = null
        internal set
    val providerData: List<UserInfo> = listOf(object : UserInfo {
        override val providerId = provider
    })

    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> = Tasks.forResult(GetTokenResult(auth.idToken(this, forceRefresh)))

    /** No mail is sent here, so the address stays unverified. */
    val isEmailVerified: Boolean = false

    /** No mail is sent here. */
    fun sendEmailVerification(): Task<Void> = Tasks.forResult(null)

    fun updateProfile(request: UserProfileChangeRequest): Task<Void> {
        request.displayName?.let { displayName = it }
        return Tasks.forResult(null)
    }

    fun delete(): Task<Void> {
        auth.delete(this)
        return Tasks.forResult(null)
    }
}

interface UserInfo {
    val providerId: String
}

class AuthResult internal constructor(val user: FirebaseUser?)

class GetTokenResult internal constructor(val token: String?)

open class AuthCredential internal constructor(internal val idToken: String?)

object GoogleAuthProvider {
    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential = AuthCredential(idToken)
}

class UserProfileChangeRequest private constructor(internal val displayName: String?) {
    class Builder {
        private var displayName: String? = null

        fun setDisplayName(displayName: String?): Builder = apply { this.displayName = displayName }

        fun build(): UserProfileChangeRequest = UserProfileChangeRequest(displayName)
    }
}
