/*
 * Decides whether a signed-in user may still take a one-time free trial, and sends the trial claim
 * to a backend over HTTP. Eligibility reads Firestore twice: first the user document's freeTrial
 * map, then the user's entitlements documents, returning false at the first sign of an earlier
 * trial. Claiming gets a fresh Firebase ID token, builds a JSON body of content, device and
 * optional episode ids, posts it with a bearer header and turns the status and body into a Result.
 * Both methods run on Dispatchers.IO.
 */
package buzz.flicka.app.data.trial

import android.content.Context
import android.provider.Settings
import android.util.Log
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.tasks.await
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.util.concurrent.TimeUnit

object FreeTrialRepository {

    private const val TAG = "FreeTrialRepository"
    /**
     * A JVM system property overrides the default base URL, with trailing slashes trimmed so
     * "/api/trial/claim" joins without a double slash.
     */
    private val API_BASE = System.getProperty("flicka.backend.url")?.trimEnd('/') ?: "https://trial-api.example"

    /**
     * Built on first use and shared by every claim, with a 15-second connect and 20-second read
     * timeout.
     */
    private val httpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Determine if the user is still eligible to claim the one-time free trial.
     *
     * Strategies (in order):
     * 1. If no user id -> eligible
     * 2. Check Firestore users/{userId}.freeTrial claimed/eligible flags
     * 3. Check entitlements collection for any doc with isTrial=true OR source=free_trial for this user
     */
    suspend fun isEligibleForFreeTrial(userId: String?): Boolean = withContext(Dispatchers.IO) {
        // A null or blank id never reaches Firestore and counts as eligible.
        if (userId.isNullOrBlank()) return@withContext true
        val db = FirebaseFirestore.getInstance()
        try {
            // Check users/{userId}.freeTrial.claimed
            val userDoc = db.collection("users").document(userId).get().await()
            if (userDoc.exists()) {
                val freeTrialMap = userDoc.get("freeTrial") as? Map<*, *>
                if (freeTrialMap != null) {
                    val claimed = freeTrialMap["claimed"] as? Boolean ?: false
                    // Missing keys default to not claimed and eligible, so either claimed true or
                    // eligible false is needed to block.
                    val eligible = freeTrialMap["eligible"] as? Boolean ?: true
                    if (claimed || !eligible) {
                        Log.d(TAG, "User $userId trial claimed=$claimed, eligible=$eligible")
                        return@withContext false
                    }
                }
            }

            // Check entitlements for any existing trial grant
            val ents = db.collection("entitlements")
                .whereEqualTo("userId", userId)
                .get()
                .await()
            // Every entitlement for the user is scanned, and isTrial true or a source of exactly
            // "free_trial" blocks. An empty result leaves the user eligible.
            for (ent in ents.documents) {
                val isTrial = ent.getBoolean("isTrial") ?: false
                val source = ent.getString("source") ?: ""
                if (isTrial || source == "free_trial") {
                    Log.d(TAG, "User $userId has trial entitlement ${ent.id}")
                    return@withContext false
                }
            }

            true
        } catch (e: Exception) {
            // Any Firestore or read failure lands here, even one raised after the user-document
            // check passed.
            Log.w(TAG, "Error checking trial eligibility: ${e.message}", e)
            // Fail open on errors
            true
        }
    }

    /**
     * Claim the free trial for this content. Calls POST /api/trial/claim.
     */
    suspend fun claimFreeTrial(
        contentId: String,
        contentTitle: String,
        context: Context,
        episodeId: String? = null
    ): Result<String> = withContext(Dispatchers.IO) {
        val currentUser = FirebaseAuth.getInstance().currentUser
            ?: return@withContext Result.failure(IllegalStateException("Please sign in to claim your free movie."))

        try {
            // Passing true forces a token refresh instead of using a cached one.
            val tokenResult = currentUser.getIdToken(true).await()
            val jwtToken = tokenResult.token ?: throw IllegalStateException("Could not obtain session token.")

            // When no Android ID is returned, the fallback uses the first eight characters of the
            // Firebase uid.
            val deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
                ?: "android_${currentUser.uid.take(8)}"

            // Strip 'dj-' prefixes
            val cleanContentId = contentId.removePrefix("dj-")
            // Example: contentId "dj-42" with episodeId "dj-7" sends contentId "7" and
            // parentSeriesId "42". A blank episodeId falls back to "42", but the series fields are
            // still added because episodeId is non-null.
            val payloadContentId = episodeId?.removePrefix("dj-")?.takeIf { it.isNotBlank() } ?: cleanContentId

            val body = JSONObject().apply {
                put("contentId", payloadContentId)
                put("contentTitle", contentTitle)
                put("deviceId", deviceId)
                if (episodeId != null) {
                    put("parentSeriesId", cleanContentId)
                    put("episodeOnly", true)
                }
            }

            val apiUrl = "$API_BASE/api/trial/claim"
            Log.d(TAG, "Submitting trial claim to $apiUrl with payload: $body")

            val request = Request.Builder()
                .url(apiUrl)
                .addHeader("Content-Type", "application/json")
                .addHeader("Authorization", "Bearer $jwtToken")
                .post(body.toString().toRequestBody("application/json".toMediaType()))
                .build()

            // Transport errors are rewrapped as IllegalStateException, which the outer catch turns
            // into a failed Result.
            val response = try {
                httpClient.newCall(request).execute()
            } catch (e: Exception) {
                Log.e(TAG, "Network call failed: ${e.message}", e)
                throw IllegalStateException("Network error: ${e.message}")
            }
            val code = response.code
            val responseText = response.body?.string() ?: ""
            Log.d(TAG, "Server claim response [$code]: $responseText")

            // A body that is not a JSON object becomes null rather than throwing.
            val json = if (responseText.isNotBlank()) {
                try { JSONObject(responseText) } catch (e: Exception) { null }
            } else null

            // A 2xx with an empty or unparseable body counts as success, but a JSON body must also
            // carry success true. Example: 200 with {"success":false,"error":"used"} gives failure
            // "used".
            if (code in 200..299 && (json == null || json.optBoolean("success", false))) {
                val message = json?.optString("message", "🎉 Free movie unlocked! Enjoy watching.")
                    ?: "🎉 Free movie unlocked! Enjoy watching."
                Result.success(message)
            } else {
                // The failure text prefers a non-blank "error", then "message", then the status
                // code.
                val errMsg = json?.optString("error")?.takeIf { it.isNotBlank() }
                    ?: json?.optString("message")?.takeIf { it.isNotBlank() }
                    ?: "Server returned code $code"
                Result.failure(Exception(errMsg))
            }
        } catch (e: Exception) {
            Log.e(TAG, "claimFreeTrial failed: ${e.message}", e)
            Result.failure(e)
        }
    }
}
