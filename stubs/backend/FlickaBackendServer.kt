// Stand-in for the app's own backend hosts, which can't be had here: the API at NetworkClient's
// BASE_URL (every FlickaApiService endpoint), the trial claim (FreeTrialRepository), payment
// fulfilment (PaystackCheckoutDialog), the live trailers (CatalogueRepository) and the update
// manifest (core/update). One small local HTTP server answers them all; the app reaches it when the
// system property flicka.backend.url holds the URL that start() returns.
// Referrals, TV pairing, the championship and playback authorisation work for real on the Firestore
// stand-in's data, where the app reads it (playback only for an entitlement, completed order or active
// plan that is already there). Billing and trial stay unpaid: payment verify and fulfilment and the
// trial claim always refuse. Under paystack/ it serves Paystack's stand-in (stubs/paystack).
package buzz.flicka.stubs.backend

import buzz.flicka.stubs.paystack.PaystackStandIn
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class FlickaBackendServer {

    /**
     * Served at api/app/update/manifest: versionCode, versionName, apkUrl, sha256, releaseNotes,
     * fallbackUrl. By default no version is newer than the installed one.
     */
    @Volatile
    var updateManifest: Map<String, Any?> = mapOf("versionCode" to 0)

    /** Served at api/trailers/live, each with the keys CatalogueRepository reads (id, title, photo, videoUrl...). */
    @Volatile
    var liveTrailers: List<Map<String, Any?>> = emptyList()

    private val gson = Gson()
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    /** Listens on 127.0.0.1 (port 0 takes a free one) and returns the base URL, ending in "/". */
    fun start(port: Int = 0): String {
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        val pool = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        http.executor = pool
        http.createContext("/") { handle(it) }
        http.createContext("/paystack/") { PaystackStandIn.serve(it) }
        http.start()
        server = http
        executor = pool
        return "http://127.0.0.1:${http.address.port}/"
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    /**
     * What a TV does when it shows a pairing code: registers it as pending on the started server.
     * Returns the pairingId.
     */
    fun registerTvPairing(code: String, deviceName: String): String {
        val pairingId = UUID.randomUUID().toString()
        // On the server's own threads, as the caller may be the main thread.
        checkNotNull(executor) { "Server not started" }.submit {
            await(db().collection(PAIRINGS).document(pairingId)
                .set(mapOf("code" to code.trim().uppercase(), "deviceName" to deviceName, "status" to "pending")))
        }.get()
        return pairingId
    }

    private class Reply(val status: Int, val body: Map<String, Any?>)

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            route(exchange)
        } catch (e: Exception) {
            Reply(500, refusal(e.message ?: "Server error"))
        }
        val bytes = gson.toJson(reply.body).toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(reply.status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
        exchange.close()
    }

    private fun route(exchange: HttpExchange): Reply {
        val path = exchange.requestURI.path.trim('/')
        val query = parseQuery(exchange.requestURI.rawQuery)
        val text = exchange.requestBody.use { it.readBytes().toString(Charsets.UTF_8) }
        val body = (if (text.isBlank()) null else gson.fromJson(text, Map::class.java)) ?: emptyMap<String, Any?>()
        fun field(name: String) = (body[name] as? String).orEmpty()
        // Bearer tokens are the Auth stand-in's ID tokens; an unknown or missing one maps to no user.
        val uid = exchange.requestHeaders.getFirst("Authorization")
            ?.takeIf { it.startsWith("Bearer ") }
            ?.let { FirebaseAuth.getInstance().uidForIdToken(it.removePrefix("Bearer ").trim()) }
        fun signedIn(action: (String) -> Reply) =
            if (uid == null) Reply(401, refusal("Unknown or expired token. Please sign in again.")) else action(uid)

        return when ("${exchange.requestMethod} $path") {
            "GET api/tv/pair/info" -> pairInfo(query["code"].orEmpty(), query["pairingId"].orEmpty())
            "GET api/championship/public" -> championship()
            "GET api/trailers/live" -> Reply(200, mapOf("ok" to true, "trailers" to liveTrailers))
            "GET api/app/update/manifest" -> Reply(200, updateManifest)
            "GET v1/referrals/status" -> signedIn { referralStatus(it) }
            "GET v1/referrals/my-code" -> signedIn { myCode(it) }
            "GET v1/referrals/validate" -> signedIn { validate(it, query["code"].orEmpty()) }
            "POST v1/referrals/apply" -> signedIn { applyCode(it, field("code"), field("source")) }
            "POST v1/referrals/set-code" -> signedIn { setCode(it, field("code")) }
            "POST v1/referrals/dismiss" -> signedIn { dismiss(it, field("action")) }
            "POST api/tv/pair/link" -> signedIn { link(it, field("code"), field("pairingId")) }
            "GET api/tv/user/devices" -> signedIn { devices(it) }
            "POST api/tv/user/devices/disconnect" -> signedIn { disconnect(it, field("deviceId")) }
            "POST api/playback/authorize" -> signedIn { authorize(it, field("contentId"), field("episodeId")) }
            // Unpaid: no payment is ever verified, no trial granted.
            "POST api/payment/verify" -> signedIn {
                Reply(402, mapOf("ok" to false, "verified" to false, "status" to "unpaid", "error" to "Payment not verified."))
            }
            "POST api/orders/fulfill", "POST api/subscriptions/fulfill" -> signedIn { Reply(402, refusal("Payment not verified.")) }
            "POST api/trial/claim" -> signedIn {
                Reply(403, mapOf("success" to false, "error" to "The free trial is not available."))
            }
            else -> Reply(404, refusal("Not found"))
        }
    }

    // ── Playback ────────────────────────────────────────────────────────────

    /**
     * Authorised only by the user's own records: an active entitlement or a completed order for the title
     * or episode, or an active plan. Nothing here writes those records (payments are never fulfilled).
     */
    private fun authorize(uid: String, contentId: String, episodeId: String): Reply {
        val targets = setOf(contentId, episodeId) - ""
        val owned = where("entitlements", "userId", uid).any {
            it.get("contentId")?.toString() in targets && (it.getString("status") ?: "active").lowercase() in setOf("active", "completed")
        } || where("orders", "userId", uid).any { it.get("contentId")?.toString() in targets && it.getString("status") == "completed" }
        val user = doc(USERS, uid)
        val planActive = user.getString("subscriptionStatus").equals("active", ignoreCase = true) &&
            (user.getTimestamp("subscriptionExpiresAt")?.let { it.toDate().time > System.currentTimeMillis() } ?: true)
        if (!owned && !planActive) return Reply(403, refusal("Access denied: purchase or subscription required."))
        val title = doc("movies", contentId)
        val part = (title.get("parts") as? List<*>)?.filterIsInstance<Map<*, *>>()
            ?.firstOrNull { it["videoId"] == episodeId || it["id"] == episodeId }
        return Reply(200, mapOf("ok" to true, "streamUrl" to (part ?: title.data)?.get("streamUrl")))
    }

    // ── Referrals ────────────────────────────────────────────────────────────

    private fun referralStatus(uid: String): Reply {
        val user = doc(USERS, uid)
        val applied = doc(REFERRALS, uid).exists()
        val skipped = user.getBoolean("referralPromptSkipped") == true
        return Reply(200, mapOf(
            "ok" to true,
            "eligible" to (!applied && !skipped && isNewAccount(user)),
            "applied" to applied,
            "dismissCount" to dismissCount(user)
        ))
    }

    private fun myCode(uid: String): Reply {
        val user = doc(USERS, uid)
        val code = user.getString("referralCode")?.takeIf { it.isNotBlank() } ?: newCode(uid, user)
        return Reply(200, mapOf(
            "ok" to true,
            "code" to code,
            "isCustom" to (user.getBoolean("referralCodeIsCustom") == true),
            "link" to "$INVITE_LINK$code"
        ))
    }

    /** A first code: the first name's letters and digits (at most 4) and four digits, unused in referralCodes. */
    private fun newCode(uid: String, user: DocumentSnapshot): String {
        val stem = firstName(user)?.uppercase()?.filter { it.isLetterOrDigit() }?.take(4)?.ifEmpty { null } ?: "FLIC"
        var code: String
        do {
            code = stem + (1000..9999).random()
        } while (doc(CODES, code).exists())
        merge(CODES, code, mapOf("ownerUid" to uid, "active" to true, "isCustom" to false, "createdAt" to FieldValue.serverTimestamp()))
        merge(USERS, uid, mapOf("referralCode" to code, "referralCodeIsCustom" to false))
        return code
    }

    private fun validate(uid: String, raw: String): Reply =
        when (val owner = codeOwner(raw)) {
            null -> Reply(200, mapOf("ok" to true, "valid" to false, "isOwnCode" to false, "error" to "invalid_code"))
            uid -> Reply(200, mapOf("ok" to true, "valid" to false, "isOwnCode" to true, "error" to "own_code"))
            else -> Reply(200, mapOf(
                "ok" to true,
                "valid" to true,
                "isOwnCode" to false,
                "referrerFirstName" to firstName(doc(USERS, owner))
            ))
        }

    private fun applyCode(uid: String, raw: String, source: String): Reply {
        val code = raw.trim().uppercase()
        val owner = codeOwner(code) ?: return applyRefused("invalid", "This code is not valid")
        if (owner == uid) return applyRefused("own_code", "You can't use your own code")
        val user = doc(USERS, uid)
        if (doc(REFERRALS, uid).exists() || !isNewAccount(user)) {
            return applyRefused("not_new_user", "Referral codes are for new accounts only")
        }
        // Shaped like the referral the sign-up screen writes, keyed by the referred uid.
        await(db().collection(REFERRALS).document(uid).set(mapOf(
            "id" to uid,
            "referrerUid" to owner,
            "referredUid" to uid,
            "referredEmail" to (user.getString("email") ?: ""),
            "referralCode" to code,
            "source" to source.ifBlank { "popup" },
            "status" to "pending",
            "createdAt" to FieldValue.serverTimestamp()
        )))
        merge(USERS, uid, mapOf("referralCodeUsed" to code))
        return Reply(200, mapOf(
            "ok" to true,
            "result" to "applied",
            "message" to "Referral code applied",
            "referrerName" to firstName(doc(USERS, owner))
        ))
    }

    private fun applyRefused(result: String, message: String) =
        Reply(200, mapOf("ok" to false, "result" to result, "message" to message))

    private fun setCode(uid: String, raw: String): Reply {
        val code = raw.trim().uppercase()
        val user = doc(USERS, uid)
        val changes = (user.get("referralCodeChanges") as? Number)?.toInt() ?: 0
        // In order, so the lookup in referralCodes only sees well-formed codes.
        val error = when {
            code.length < 4 -> "too_short" to "Minimum 4 characters."
            code.length > 12 -> "too_long" to "Maximum 12 characters."
            !code.all { it.isLetterOrDigit() } -> "invalid" to "Letters and numbers only."
            changes >= MAX_CODE_CHANGES -> "change_limit" to "You have reached the maximum code changes limit."
            doc(CODES, code).let { it.exists() && it.getString("ownerUid") != uid } -> "taken" to "That code is already taken."
            else -> null
        }
        if (error != null) return Reply(200, mapOf("ok" to false, "error" to error.first, "message" to error.second))
        merge(CODES, code, mapOf("ownerUid" to uid, "active" to true, "isCustom" to true, "createdAt" to FieldValue.serverTimestamp()))
        merge(USERS, uid, mapOf("referralCode" to code, "referralCodeIsCustom" to true, "referralCodeChanges" to (changes + 1).toLong()))
        return Reply(200, mapOf("ok" to true, "code" to code, "isCustom" to true, "changesRemaining" to MAX_CODE_CHANGES - changes - 1))
    }

    /** "closed" asks again at the next sign-in; "skipped" stops the prompt for good. */
    private fun dismiss(uid: String, action: String): Reply {
        val user = doc(USERS, uid)
        val count = dismissCount(user) + 1
        val skipped = action == "skipped" || user.getBoolean("referralPromptSkipped") == true
        merge(USERS, uid, mapOf("referralPromptDismissCount" to count.toLong(), "referralPromptSkipped" to skipped))
        return Reply(200, mapOf("ok" to true, "dismissCount" to count, "skipped" to skipped))
    }

    /** The owner of an active code, read as the sign-up screen reads referralCodes (a missing "active" counts as active). */
    private fun codeOwner(raw: String): String? {
        val code = raw.trim().uppercase()
        if (code.isEmpty() || !code.all { it.isLetterOrDigit() }) return null
        val snap = doc(CODES, code)
        if (!snap.exists() || snap.getBoolean("active") == false) return null
        return snap.getString("ownerUid")?.takeIf { it.isNotBlank() }
    }

    private fun isNewAccount(user: DocumentSnapshot): Boolean {
        val createdAt = user.getTimestamp("createdAt") ?: return true
        return System.currentTimeMillis() - createdAt.toDate().time <= NEW_ACCOUNT_MS
    }

    private fun dismissCount(user: DocumentSnapshot) = (user.get("referralPromptDismissCount") as? Number)?.toInt() ?: 0

    private fun firstName(user: DocumentSnapshot): String? =
        user.getString("displayName")?.trim()?.substringBefore(' ')?.takeIf { it.isNotBlank() }

    /** Ranked by referral points: 50 for each qualified or rewarded referral, as the account screen counts them. */
    private fun championship(): Reply {
        val counts = listOf("qualified", "rewarded")
            .flatMap { where(REFERRALS, "status", it) }
            .mapNotNull { it.getString("referrerUid")?.takeIf { uid -> uid.isNotBlank() } }
            .groupingBy { it }
            .eachCount()
        val board = counts.entries.sortedByDescending { it.value }.mapIndexed { index, (referrer, count) ->
            mapOf(
                "rank" to index + 1,
                "publicName" to (firstName(doc(USERS, referrer)) ?: "Flicka fan"),
                "points" to count * POINTS_PER_REFERRAL
            )
        }
        return Reply(200, mapOf("status" to "ok", "leaderboard" to board))
    }

    // ── TV pairing ───────────────────────────────────────────────────────────

    private fun pairInfo(code: String, pairingId: String): Reply {
        val pairing = findPairing(code, pairingId)
            ?: return Reply(404, mapOf("ok" to false, "status" to "not_found", "error" to "Pairing code not found."))
        val status = pairing.getString("status")
        return Reply(200, mapOf("ok" to (status == "pending"), "deviceName" to pairing.getString("deviceName"), "status" to status))
    }

    private fun link(uid: String, code: String, pairingId: String): Reply {
        val pairing = findPairing(code, pairingId)?.takeIf { it.getString("status") == "pending" }
            ?: return Reply(404, refusal("Pairing code not found or already used."))
        val deviceName = pairing.getString("deviceName") ?: "Flicka Android TV"
        val device = await(db().collection(DEVICES).add(mapOf(
            "userId" to uid,
            "deviceName" to deviceName,
            "code" to pairing.getString("code"),
            "linkedAt" to System.currentTimeMillis(),
            "status" to "connected"
        )))
        merge(PAIRINGS, pairing.id, mapOf("status" to "linked", "userId" to uid, "deviceId" to device.id))
        return Reply(200, mapOf("ok" to true, "deviceId" to device.id, "deviceName" to deviceName))
    }

    /** By pairingId when one is given (its code, if given too, must match), else the pending pairing with that code. */
    private fun findPairing(code: String, pairingId: String): DocumentSnapshot? {
        val wanted = code.trim().uppercase()
        if (pairingId.isNotBlank()) {
            if (pairingId.contains('/')) return null
            return doc(PAIRINGS, pairingId).takeIf { it.exists() && (wanted.isEmpty() || it.getString("code") == wanted) }
        }
        if (wanted.isEmpty()) return null
        val matches = where(PAIRINGS, "code", wanted)
        return matches.firstOrNull { it.getString("status") == "pending" } ?: matches.firstOrNull()
    }

    private fun devices(uid: String): Reply {
        val devices = where(DEVICES, "userId", uid).filter { it.getString("status") == "connected" }.map { tv ->
            mapOf(
                "id" to tv.id,
                "deviceName" to tv.getString("deviceName"),
                "code" to tv.getString("code"),
                "linkedAt" to tv.getLong("linkedAt"),
                "lastActiveAt" to tv.getLong("lastActiveAt"),
                "status" to "connected"
            )
        }
        return Reply(200, mapOf("ok" to true, "devices" to devices))
    }

    private fun disconnect(uid: String, deviceId: String): Reply {
        val owned = deviceId.isNotBlank() && !deviceId.contains('/') &&
            doc(DEVICES, deviceId).let { it.exists() && it.getString("userId") == uid }
        if (!owned) return Reply(404, refusal("No such TV on this account."))
        await(db().collection(DEVICES).document(deviceId).delete())
        return Reply(200, mapOf("ok" to true))
    }

    // ── Firestore and HTTP helpers ───────────────────────────────────────────

    private fun db() = FirebaseFirestore.getInstance()

    /** Handler threads are not the main thread, so the stand-in's tasks are awaited by blocking. */
    private fun <T> await(task: Task<T>): T = Tasks.await(task, 10, TimeUnit.SECONDS)

    private fun doc(collection: String, id: String) = await(db().collection(collection).document(id).get())

    private fun where(collection: String, field: String, value: Any): List<DocumentSnapshot> =
        await(db().collection(collection).whereEqualTo(field, value).get()).documents

    private fun merge(collection: String, id: String, data: Map<String, Any?>) {
        await(db().collection(collection).document(id).set(data, SetOptions.merge()))
    }

    private fun refusal(error: String) = mapOf("ok" to false, "error" to error)

    private fun parseQuery(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }

    private companion object {
        const val USERS = "users"
        const val CODES = "referralCodes"
        const val REFERRALS = "referrals"
        const val PAIRINGS = "tv_pairings"
        const val DEVICES = "tv_devices"
        const val POINTS_PER_REFERRAL = 50
        const val MAX_CODE_CHANGES = 2
        const val NEW_ACCOUNT_MS = 7L * 24 * 60 * 60 * 1000
        const val INVITE_LINK = "https://invite.example/r/"
    }
}
