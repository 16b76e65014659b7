/*
 * Decides whether the signed-in user may stream or download a content item. It combines a
 * process-wide set of purchased ids, mirrored to SharedPreferences, with Firestore reads of the
 * entitlements, orders, users and subscriptions collections. Ids matched by a Firestore read are
 * added to that set, so later checks through isPurchasedCached answer without network. Ids are
 * compared through the top-level helpers: buildTargetCandidates and buildEpisodeCandidates expand
 * one id into its spelling variants, matchesTarget compares ignoring case and the dj- prefix, and
 * isPlanToken drops ids that name a plan rather than content. Firestore failures are caught and
 * become a denial, false or null.
 */
package buzz.flicka.app.core.access

import android.content.Context
import buzz.flicka.app.FlickaApplication
import buzz.flicka.app.data.model.AccessDecision
import buzz.flicka.app.data.model.AccessResult
import buzz.flicka.app.data.model.AccessType
import buzz.flicka.app.data.model.EpisodeItem
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.tasks.await

/**
 * Checks entitlements to determine if user can watch/download content.
 * 
 * DUAL STORAGE PATH SUPPORT:
 * Checks purchases at BOTH:
 * 1. /entitlements/{docId}
 * 2. /orders/{orderId} with status="completed"
 *
 * PERSISTENT CACHE: Uses SharedPreferences to persist purchased IDs across
 * app restarts, so cached purchases are recognised without a Firestore query.
 */
class AccessControlRepository(
    private val auth: FirebaseAuth = FirebaseAuth.getInstance(),
    private val firestore: FirebaseFirestore = FirebaseFirestore.getInstance()
) {
    /**
     * Companion state exists once per process, so every repository instance reads and writes the
     * same purchase set.
     */
    companion object {
        private const val PREFS_NAME = "flicka_entitlements"
        private const val KEY_PURCHASED_IDS = "purchased_content_ids"
        
        /**
         * Set true only after both preload queries finish without error; clearCache resets it.
         */
        @Volatile
        private var isPreloaded = false
        
        // Thread-safe — initialized from SharedPreferences on first access
        private val cachedPurchasedIds: ConcurrentHashMap.KeySetView<String, Boolean> =
            ConcurrentHashMap.newKeySet<String>().apply {
                // Restore from persistent storage
                try {
                    // Runs once, when the companion is first touched; any failure here leaves the
                    // set empty rather than failing the class load. The saved set is copied in by
                    // addAll and not kept.
                    val prefs = FlickaApplication.instance.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    val saved = prefs.getStringSet(KEY_PURCHASED_IDS, emptySet())
                    if (!saved.isNullOrEmpty()) addAll(saved)
                } catch (_: Exception) { }
            }
        
        /** Persist the in-memory purchase cache to SharedPreferences */
        private fun persistPurchasedIds() {
            try {
                val prefs = FlickaApplication.instance.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                // A HashSet copy is written because the live concurrent set can change while
                // apply() saves it in the background. The whole set is rewritten on every call.
                prefs.edit().putStringSet(KEY_PURCHASED_IDS, HashSet(cachedPurchasedIds)).apply()
            } catch (_: Exception) { }
        }

        /**
         * Check if content was locally purchased (cached from previous sessions).
         */
        fun isPurchasedCached(contentId: String, videoId: String? = null): Boolean {
            // Expands the id into its spellings and scans the whole cache for any match. For
            // example, a cached "dj-88" matches contentId "88", because "88" expands to {"88",
            // "dj-88"}.
            val targets = buildTargetCandidates(contentId, videoId)
            return cachedPurchasedIds.any { matchesTarget(it, targets) }
        }
        
        /**
         * Mark content as purchased in the local cache (instant access).
         * PERSISTED to SharedPreferences so it survives app restarts.
         */
        fun markPurchased(contentId: String, videoId: String? = null) {
            // Plan ids such as "pass_24h" or a blank id never enter the cache, so a plan record
            // cannot be taken for owned content.
            if (isPlanToken(contentId)) return
            // All spellings are stored: "dj-123" adds "dj-123" and "123", so later lookups hit
            // with or without the prefix.
            cachedPurchasedIds.addAll(buildTargetCandidates(contentId, videoId))
            persistPurchasedIds()
        }
        
        /** Mark a single candidate ID as purchased (persisted) */
        fun markCandidatePurchased(candidate: String) {
            if (isPlanToken(candidate)) return
            // isPlanToken already lowercases and trims, so the check above and the stored value
            // agree on blank or padded input.
            val trimmed = candidate.trim()
            cachedPurchasedIds.add(trimmed)
            // Also add the stripped version
            val stripped = trimmed.removePrefix("dj-").removePrefix("DJ-")
            // For "DJ-5" the set gains "DJ-5", "5" and "dj-5"; duplicates are ignored by the set.
            cachedPurchasedIds.add(stripped)
            cachedPurchasedIds.add("dj-$stripped")
            persistPurchasedIds()
        }
        
        /** Clear the purchase cache and its persisted copy */
        fun clearCache() {
            // Clears memory and the whole preferences file, so the next restore on a new process
            // starts empty too.
            cachedPurchasedIds.clear()
            isPreloaded = false
            try {
                val prefs = FlickaApplication.instance.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                prefs.edit().clear().apply()
            } catch (_: Exception) { }
        }
    }

    /**
     * Preload ALL user purchases from Firestore to the local cache.
     * This queries BOTH entitlements collection AND orders collection.
     * After preload, isPurchasedCached() returns reliable results instantly.
     */
    suspend fun preloadPurchases() {
        // Signed-out users load nothing and the existing cache stays as it is.
        val user = auth.currentUser ?: return
        
        try {
            // Source 1: /entitlements
            val entitlementsSnapshot = firestore.collection("entitlements")
                .whereEqualTo("userId", user.uid)
                .get().await()
            for (doc in entitlementsSnapshot.documents) {
                // A record with no status counts as active; only "active" or "completed" in any
                // case grants access.
                val status = doc.getString("status") ?: "active"
                val isPaidAccess = status.equals("active", ignoreCase = true) || status.equals("completed", ignoreCase = true)
                val contentId = doc.get("contentId")?.toString()
                val contentType = doc.getString("contentType") ?: ""
                // Ids containing "_ep_", "-ep-" or "part_" are treated as single episodes, not
                // series-level records.
                val isEpisodeRecord = contentId?.contains("_ep_") == true || contentId?.contains("-ep-") == true || contentId?.contains("part_") == true

                if (isPaidAccess && contentId != null && !isPlanToken(contentId)) {
                    // A series-level dj_series record is cached only when it looks like a full
                    // pass. For example, id "77" with amount 10 is skipped, while amount 30 caches
                    // "77" and "dj-77". Episode records and other types are cached as they are.
                    if (contentType.equals("dj_series", ignoreCase = true) && !isEpisodeRecord) {
                        val amount = doc.getLong("amount") ?: 0
                        if (amount >= 30 || contentId.contains("pass") || contentId.contains("series_pass")) {
                            markPurchased(contentId)
                        }
                    } else {
                        markPurchased(contentId)
                    }
                }
            }
            
            // Source 2: /orders
            val ordersSnapshot = firestore.collection("orders")
                .whereEqualTo("userId", user.uid)
                .whereEqualTo("status", "completed")
                .get().await()
            // Status is filtered in the query, so orders need no status check here.
            for (doc in ordersSnapshot.documents) {
                val contentId = doc.get("contentId")?.toString()
                val contentType = doc.getString("contentType") ?: ""
                val isEpisodeRecord = contentId?.contains("_ep_") == true || contentId?.contains("-ep-") == true || contentId?.contains("part_") == true

                if (contentId != null && !isPlanToken(contentId)) {
                    if (contentType.equals("dj_series", ignoreCase = true) && !isEpisodeRecord) {
                        val amount = doc.getLong("amount") ?: 0
                        if (amount >= 30 || contentId.contains("pass") || contentId.contains("series_pass")) {
                            markPurchased(contentId)
                        }
                    } else {
                        markPurchased(contentId)
                    }
                }
            }
            // Any exception in either query skips this line, yet ids marked before the failure
            // stay cached.
            isPreloaded = true
        } catch (_: Exception) {
            // Silent fail on preload
        }
    }

    /**
     * Check if user can access a movie or series.
     * CHECKS BOTH /entitlements AND /orders collections!
     */
    suspend fun checkAccess(
        contentId: String,
        accessType: AccessType,
        priceKes: Int = 10,
        videoId: String? = null
    ): AccessDecision {
        // A cache hit allows playback before sign-in is checked, whatever the access type.
        if (isPurchasedCached(contentId, videoId)) {
            return AccessDecision(AccessResult.ALLOWED)
        }

        // Past the cache, a signed-out user gets LOGIN_REQUIRED even for FREE content, because
        // this check comes before the when.
        val user = auth.currentUser
            ?: return AccessDecision(
                result = AccessResult.LOGIN_REQUIRED,
                reason = "Sign in to watch",
                contentId = contentId,
                priceKes = priceKes
            )

        return when (accessType) {
            AccessType.FREE -> AccessDecision(AccessResult.ALLOWED)

            AccessType.PREMIUM -> {
                // Premium content — check for active subscription
                try {
                    val userDoc = firestore.collection("users")
                        .document(user.uid).get().await()
                    val status = userDoc.getString("subscriptionStatus") ?: "none"
                    
                    val subSnapshot = firestore.collection("subscriptions")
                        .whereEqualTo("userId", user.uid)
                        .whereEqualTo("status", "active")
                        .get().await()

                    // Either source grants access. The user document must hold exactly "active"
                    // here (case-sensitive), or at least one subscriptions document must have
                    // status active.
                    if (status == "active" || !subSnapshot.isEmpty) {
                        AccessDecision(AccessResult.ALLOWED)
                    } else {
                        AccessDecision(
                            result = AccessResult.SUBSCRIPTION_REQUIRED,
                            reason = "Pass required to watch · from KES 30",
                            contentId = contentId,
                            priceKes = 30
                        )
                    }
                } catch (e: Exception) {
                    // A failed read is reported the same way as no subscription, at the fixed
                    // price of 30.
                    AccessDecision(
                        result = AccessResult.SUBSCRIPTION_REQUIRED,
                        reason = "Pass required to watch · from KES 30",
                        contentId = contentId,
                        priceKes = 30
                    )
                }
            }

            AccessType.DJ_MOVIE, AccessType.DJ_SERIES -> {
                // STEP 1: Check exact/partial direct entitlement and direct completed order.
                try {
                    // Candidates are built once and reused for both the entitlement and order
                    // matching below.
                    val targets = buildTargetCandidates(contentId, videoId)

                    // No status filter in the query; paid status is checked per document in both
                    // passes.
                    val entitlements = firestore.collection("entitlements")
                        .whereEqualTo("userId", user.uid)
                        .get().await()

                    // Pass 1: cache every active entitlement that is not a plan token.
                    entitlements.documents.forEach { doc ->
                        val status = doc.getString("status") ?: "active"
                        val isPaidAccess = status.equals("active", ignoreCase = true) || status.equals("completed", ignoreCase = true)
                        val rawId = doc.get("contentId")?.toString()
                        // Pass 1 caches every owned content id, not just the requested one, so
                        // later checks for other titles can hit the cache. isPlanToken returns
                        // true for null, so rawId is non-null inside this branch.
                        if (isPaidAccess && !isPlanToken(rawId)) {
                            markPurchased(rawId!!)
                        }
                    }

                    // Pass 2: exact/partial match. If this movie/episode is directly owned,
                    // allow playback.
                    for (doc in entitlements.documents) {
                        val status = doc.getString("status") ?: "active"
                        val isPaidAccess = status.equals("active", ignoreCase = true) || status.equals("completed", ignoreCase = true)
                        val eContentId = doc.get("contentId")?.toString()
                        if (isPaidAccess && matchesTarget(eContentId, targets)) {
                            // Also caches the requested id and videoId spellings, which may differ
                            // from the stored spelling that matched.
                            markPurchased(contentId, videoId)
                            return AccessDecision(AccessResult.ALLOWED)
                        }
                    }

                    // The order lookup has its own catch, so a failed orders query falls through
                    // to the plan check instead of denying outright.
                    try {
                        val orders = firestore.collection("orders")
                            .whereEqualTo("userId", user.uid)
                            .whereEqualTo("status", "completed")
                            .get().await()

                        orders.documents.forEach { doc ->
                            val orderContentId = doc.get("contentId")?.toString()
                            if (!isPlanToken(orderContentId)) {
                                // isPlanToken(null) is true, so only non-null ids reach this line.
                                markPurchased(orderContentId!!)
                            }
                        }

                        for (doc in orders.documents) {
                            val orderContentId = doc.get("contentId")?.toString()
                            // Orders need no status check; the query returns completed orders
                            // only.
                            if (matchesTarget(orderContentId, targets)) {
                                markPurchased(contentId, videoId)
                                return AccessDecision(AccessResult.ALLOWED)
                            }
                        }
                    } catch (_: Exception) { }

                    // No direct purchase found: allow only if the user's active plan grants DJ streaming.
                    val userDoc = firestore.collection("users")
                        .document(user.uid).get().await()
                    val status = userDoc.getString("subscriptionStatus") ?: "none"
                    val planId = userDoc.getString("planId") ?: ""
                    val expiresAt = userDoc.getTimestamp("subscriptionExpiresAt")

                    // Without a direct purchase, access depends only on the plan fields of the
                    // user document. The subscriptions collection used for PREMIUM is not read
                    // here.
                    if (activePlanGrantsDjStreaming(status, planId, expiresAt)) {
                        AccessDecision(AccessResult.ALLOWED)
                    } else {
                        AccessDecision(
                            result = AccessResult.PURCHASE_REQUIRED,
                            reason = "Buy to Watch · KES $priceKes",
                            contentId = contentId,
                            priceKes = priceKes
                        )
                    }
                } catch (e: Exception) {
                    // Covers failures of the entitlements query or the users read; any such
                    // failure denies with the caller's price.
                    AccessDecision(AccessResult.PURCHASE_REQUIRED,
                        reason = "Buy to Watch · KES $priceKes",
                        contentId = contentId, priceKes = priceKes)
                }
            }
        }
    }

    /**
     * Create a pending purchase order in Firestore.
     * Returns the orderId if successful.
     */
    suspend fun createPurchaseOrder(
        contentId: String,
        contentTitle: String,
        contentType: String,
        priceKes: Int
    ): String? {
        val user = auth.currentUser ?: return null

        return try {
            // Id has the form flk_<epoch millis>_<six digits>. The random part is drawn from
            // 100000 to 999999 inclusive, so two orders collide only in the same millisecond with
            // the same draw.
            val orderId = "flk_${System.currentTimeMillis()}_${(100000..999999).random()}"

            // The content type is written under both contentType and type.
            val orderData = hashMapOf(
                "orderId" to orderId,
                "userId" to user.uid,
                "userEmail" to (user.email ?: ""),
                "contentId" to contentId,
                "contentTitle" to contentTitle,
                "contentType" to contentType,
                "amount" to priceKes,
                "currency" to "KES",
                "type" to contentType,
                "status" to "pending",
                "platform" to "android",
                "createdAt" to FieldValue.serverTimestamp()
            )

            // The order is created as pending; every orders query in this class filters on
            // completed, so it grants nothing until its status is completed.
            firestore.collection("orders").document(orderId).set(orderData).await()
            orderId
        } catch (e: Exception) {
            // Null means no user or a failed write; callers get no orderId either way.
            null
        }
    }

    /**
     * Check if user has an active subscription plan that grants DJ streaming.
     */
    suspend fun checkSubscriptionActive(): Boolean {
        val user = auth.currentUser ?: return false
        return try {
            val userDoc = firestore.collection("users")
                .document(user.uid).get().await()
            val status = userDoc.getString("subscriptionStatus") ?: "none"
            val planId = userDoc.getString("planId") ?: ""
            val expiresAt = userDoc.getTimestamp("subscriptionExpiresAt")

            // Only the plan fields of the user document count here. A document in the
            // subscriptions collection is not consulted.
            activePlanGrantsDjStreaming(status, planId, expiresAt)
        } catch (_: Exception) { false }
    }

    /**
     * Lightweight direct-purchase check SPECIFICALLY for a set of candidate IDs.
     * MUST check BOTH /entitlements AND /orders collections!
     */
    suspend fun hasDirectPurchaseForCandidates(candidates: Set<String>): Boolean {
        // An empty set can match nothing, so it returns false without a read.
        if (candidates.isEmpty()) return false

        // The return inside forEach exits the whole function, because forEach is inline.
        cachedPurchasedIds.forEach { cachedId ->
            if (matchesTarget(cachedId, candidates)) return true
        }

        // The cache check above runs even when signed out; only Firestore needs a user.
        val user = auth.currentUser ?: return false
        return try {
            // Source 1: /entitlements
            val entitlements = firestore.collection("entitlements")
                .whereEqualTo("userId", user.uid)
                .get().await()

            for (doc in entitlements.documents) {
                val status = doc.getString("status") ?: "active"
                val isPaidAccess = status.equals("active", ignoreCase = true) || status.equals("completed", ignoreCase = true)
                val contentId = doc.get("contentId")?.toString()

                // Unpaid records and plan ids never count as a direct purchase.
                if (!isPaidAccess || isPlanToken(contentId)) continue

                if (matchesTarget(contentId, candidates)) {
                    // The candidate set is added straight to memory, not through markPurchased. It
                    // is not persisted here, and candidates are not checked with isPlanToken.
                    cachedPurchasedIds.addAll(candidates)
                    return true
                }
            }

            // Source 2: /orders
            val orders = firestore.collection("orders")
                .whereEqualTo("userId", user.uid)
                .whereEqualTo("status", "completed")
                .get().await()

            for (doc in orders.documents) {
                val contentId = doc.get("contentId")?.toString()
                if (isPlanToken(contentId)) continue
                if (matchesTarget(contentId, candidates)) {
                    cachedPurchasedIds.addAll(candidates)
                    return true
                }
            }

            // False also covers a failed query, so callers cannot tell no purchase from an error.
            false
        } catch (_: Exception) { false }
    }

    /**
     * Check if user has FULL SERIES access (active subscription or season/series pass purchase).
     */
    suspend fun hasFullSeriesAccess(seriesId: String): Boolean {
        // Check subscription first
        if (checkSubscriptionActive()) return true

        // After the plan check above, a signed-out user gets false.
        val user = auth.currentUser ?: return false
        val trimmedSeriesId = seriesId.trim()
        // For "dj-42", trimmed is "dj-42" and stripped is "42". The candidates below become
        // series_pass_42, season_pass_42, full_series_42, season_pass_dj-42 and series_pass_dj-42.
        val strippedId = trimmedSeriesId.removePrefix("dj-").removePrefix("DJ-")

        // Check if local cache has series_pass purchase ID (fast path)
        val directPassCandidates = setOf(
            "series_pass_$strippedId", "season_pass_$strippedId", "full_series_$strippedId",
            "season_pass_$trimmedSeriesId", "series_pass_$trimmedSeriesId"
        )

        for (candidate in directPassCandidates) {
            // Each pass id goes through isPurchasedCached, which also tries its dj- prefixed
            // spelling.
            if (isPurchasedCached(candidate)) return true
        }

        return try {
            // Source 1: /entitlements — exact pass ids OR compatible series pass
            val allEntitlements = firestore.collection("entitlements")
                .whereEqualTo("userId", user.uid)
                .get().await()

            for (doc in allEntitlements.documents) {
                val status = doc.getString("status") ?: "active"
                val isPaidAccess = status.equals("active", true) || status.equals("completed", true)
                // Trial entitlements never grant full-series access, even when active.
                val isTrial = doc.getBoolean("isTrial") ?: false
                val entType = doc.getString("contentType") ?: ""
                val entContentId = (doc.get("contentId")?.toString() ?: "").trim()

                val isEpisodeRecord = entContentId.contains("_ep_") || entContentId.contains("-ep-") || entContentId.contains("part_")
                // Pass ids are compared ignoring case, but without dj- stripping or matchesTarget.
                val isPassId = directPassCandidates.any { it.equals(entContentId, ignoreCase = true) }
                // A plain series id counts as a pass only for type dj_series, when it is not an
                // episode id and when amount is at least 30 or isSeasonPass is true. For example,
                // id "42", amount 30, matches series "dj-42".
                val isCompatibleSeriesPass = entType.equals("dj_series", ignoreCase = true) &&
                    (entContentId.equals(trimmedSeriesId, ignoreCase = true) || entContentId.equals(strippedId, ignoreCase = true)) &&
                    !isEpisodeRecord &&
                    (((doc.getLong("amount") ?: 0L) >= 30L) || doc.getBoolean("isSeasonPass") == true)
                // Unlike preloadPurchases, a hit here is returned without being cached.
                if (isPaidAccess && !isTrial && (isPassId || isCompatibleSeriesPass)) return true
            }

            // Source 2: /orders — exact pass ids OR compatible series pass
            val ordersSnapshot = firestore.collection("orders")
                .whereEqualTo("userId", user.uid)
                .whereEqualTo("status", "completed")
                .get().await()

            for (doc in ordersSnapshot.documents) {
                val entType = doc.getString("contentType") ?: ""
                val entContentId = (doc.get("contentId")?.toString() ?: "").trim()
                // Orders from a free trial are excluded. Paid status is implied by the completed
                // filter in the query.
                val isTrialOrder = (doc.getString("source") ?: "") == "free_trial"
                val isEpisodeRecord = entContentId.contains("_ep_") || entContentId.contains("-ep-") || entContentId.contains("part_")
                val isPassId = directPassCandidates.any { it.equals(entContentId, ignoreCase = true) }
                val isCompatibleSeriesPass = entType.equals("dj_series", ignoreCase = true) &&
                    (entContentId.equals(trimmedSeriesId, ignoreCase = true) || entContentId.equals(strippedId, ignoreCase = true)) &&
                    !isEpisodeRecord &&
                    (((doc.getLong("amount") ?: 0L) >= 30L) || doc.getBoolean("isSeasonPass") == true)
                if (!isTrialOrder && (isPassId || isCompatibleSeriesPass)) return true
            }

            // No pass or compatible series record in either collection; a query failure gives the
            // same false.
            false
        } catch (_: Exception) { false }
    }
    
    /**
     * Check if user has episode access — checks the local cache, then full-series access,
     * then direct ownership
     */
    suspend fun hasEpisodeAccess(
        seriesId: String,
        episodeId: String,
        videoId: String? = null,
        episodeNumber: Int? = null,
        seasonNumber: Int? = null
    ): Boolean {
        // FAST PATH: local cache (synchronous, no network)
        if (isPurchasedCached(episodeId, videoId)) return true

        // Full-series access (subscription or season/series pass)
        if (hasFullSeriesAccess(seriesId)) return true

        // CHECK: individual episode entitlement/order across exact and partial matches
        val targets = buildEpisodeCandidates(
            seriesId = seriesId,
            episodeId = episodeId,
            videoId = videoId,
            episodeNumber = episodeNumber,
            seasonNumber = seasonNumber
        )
        // The cache check above used only episodeId spellings. This final check matches the wider
        // episode set against the cache, then entitlements and orders.
        return hasDirectPurchaseForCandidates(targets)
    }

    /**
     * Forwards the episode's fields so the candidate set can use its number and season.
     */
    suspend fun hasEpisodeAccess(seriesId: String, episode: EpisodeItem): Boolean =
        hasEpisodeAccess(seriesId, episode.id, episode.videoId, episode.episodeNumber, episode.seasonNumber)
    
    /**
     * Check direct movie/content ownership (ignores subscription).
     */
    suspend fun hasDirectPurchase(contentId: String, videoId: String? = null): Boolean {
        // A plan id is never a direct purchase, whatever is owned, and no query runs.
        if (isPlanToken(contentId)) return false
        return hasDirectPurchaseForCandidates(buildTargetCandidates(contentId, videoId))
    }
    
    /**
     * Check if user can download a specific movie/episode/series.
     * Only bought movies/episodes downloadable. Subscriptions do NOT count for downloads.
     */
    suspend fun canDownload(contentId: String, videoId: String? = null): Pair<Boolean, String> {
        // Sign-in is checked first, so a cached purchase still cannot be downloaded while signed
        // out.
        if (auth.currentUser == null) return Pair(false, "Please sign in to download content.")
        
        // STEP 1: CHECK DIRECT PURCHASE FIRST. This is the actual download rule.
        if (hasDirectPurchase(contentId, videoId)) {
            // Subscription status is not consulted for this path; ownership alone allows download.
            return Pair(true, "Purchased title")
        }
        
        // STEP 2: If only an active streaming plan exists, the UI should explain why download is blocked.
        if (checkSubscriptionActive()) {
            // An active plan never allows download; it only changes the message.
            return Pair(false, "Streaming plan active. Downloads are not included in subscription plans. Please purchase this title to download.")
        }
        
        // Default fallback
        return Pair(false, "Please purchase this title to download.")
    }
}

/**
 * Decides whether the plan fields of a user document grant DJ streaming: status must be "active"
 * in any case, and planId must exactly match one listed plan, case-sensitive. A null status gives
 * false.
 */
fun activePlanGrantsDjStreaming(
    status: String?,
    planId: String?,
    expiresAt: Timestamp? = null
): Boolean {
    if (!status.equals("active", ignoreCase = true)) return false
    if (planId !in setOf(
            "pass_6h",
            "pass_12h",
            "pass_24h",
            "pass_48h",
            "pass_1w",
            "vip_1m",
            "flicka_max",
            "flicka_premium",
            "flicka_mobile"
        )
    ) return false
    // A missing expiry never expires; an expiry equal to the current millisecond still counts as
    // active.
    return expiresAt == null || expiresAt.toDate().time >= System.currentTimeMillis()
}

// A blank or placeholder id refers to a plan rather than to a concrete content item.
fun isPlanToken(id: String?): Boolean {
    // Null becomes empty after lowercasing and trimming, so null, "" and spaces are all plan
    // tokens by the blank rule.
    val v = id?.lowercase()?.trim().orEmpty()
    if (v.isBlank()) return true
    if (v in setOf("undefined", "null", "dj_content", "premium", "subscription")) return true
    if (v in setOf("flicka_max", "flicka_premium", "flicka_mobile", "vip_1m")) return true
    // Matches pass_ with digits and one of h, w, d or m, such as pass_6h or pass_1w. vip_1m is
    // listed above because it has no pass_ prefix.
    if (v.matches(Regex("^pass_\\d+[hwdm]$", RegexOption.IGNORE_CASE))) return true
    // Every plan_ id is a plan token, whatever follows the prefix.
    if (v.startsWith("plan_")) return true
    return false
}

// Collects the alternative id spellings (with or without the dj- prefix and the known episode formats)
// under which access to a content item may have been stored.
fun buildTargetCandidates(contentId: String, videoId: String? = null): Set<String> {
    // A blank id yields no candidates, so it matches nothing anywhere.
    if (contentId.isBlank()) return emptySet()
    val out = linkedSetOf<String>()
    val base = contentId.trim().removePrefix("dj-").removePrefix("DJ-")
    // The trimmed input, its stripped base and the dj- form are always present; a set keeps one
    // copy when they coincide.
    out += contentId.trim()
    out += base
    out += "dj-$base"
    // A blank videoId adds nothing; otherwise it gets the same three spellings as the content id.
    videoId?.trim()?.takeIf { it.isNotBlank() }?.let { vid ->
        val nv = vid.removePrefix("dj-").removePrefix("DJ-")
        out += vid
        out += nv
        out += "dj-$nv"
    }

    // The three patterns are anchored and mutually exclusive, so at most one adds spellings. For
    // example, "12_ep_2_5" adds 12_5, 12-ep-5, 12-ep5, 12_ep5 and episode_12_s2e5.
    Regex("^(\\d+)_ep_(\\d+)_(\\d+)$").find(base)?.let {
        val series = it.groupValues[1]
        val season = it.groupValues[2]
        val ep = it.groupValues[3]
        out += "${series}_$ep"
        out += "$series-ep-$ep"
        out += "${series}-ep$ep"
        out += "${series}_ep$ep"
        out += "episode_${series}_s${season}e$ep"
    }
    // No season is present, so season 1 is assumed: "12-ep-5" adds 12_ep_1_5, 12_5, 12_ep5 and
    // episode_12_s1e5.
    Regex("^(\\d+)-ep-(\\d+)$").find(base)?.let {
        val series = it.groupValues[1]
        val ep = it.groupValues[2]
        out += "${series}_ep_1_$ep"
        out += "${series}_$ep"
        out += "${series}_ep$ep"
        out += "episode_${series}_s1e$ep"
    }
    // "12_5" adds 12_ep_1_5, 12-ep-5, 12_ep5 and episode_12_s1e5, again assuming season 1.
    Regex("^(\\d+)_(\\d+)$").find(base)?.let {
        val series = it.groupValues[1]
        val ep = it.groupValues[2]
        out += "${series}_ep_1_$ep"
        out += "${series}-ep-$ep"
        out += "${series}_ep$ep"
        out += "episode_${series}_s1e$ep"
    }
    return out
}

// Same as buildTargetCandidates, but for an episode of a series; the episode number falls back
// to the trailing digits of the episode id and the season to 1.
fun buildEpisodeCandidates(
    seriesId: String,
    episodeId: String,
    videoId: String? = null,
    episodeNumber: Int? = null,
    seasonNumber: Int? = null
): Set<String> {
    // A linked set keeps insertion order and drops repeats. Unlike buildTargetCandidates, a blank
    // episodeId still produces spellings.
    val out = linkedSetOf<String>()
    val series = seriesId.trim().removePrefix("dj-").removePrefix("DJ-")
    val episode = episodeId.trim().removePrefix("dj-").removePrefix("DJ-")
    out += episodeId.trim()
    out += episode
    out += "dj-$episode"
    videoId?.trim()?.takeIf { it.isNotBlank() }?.let { vid ->
        val nv = vid.removePrefix("dj-").removePrefix("DJ-")
        out += vid
        out += nv
        out += "dj-$nv"
    }

    // The trailing digits of the stripped episode id are used when no number is given. "12_ep_2_5"
    // gives 5 and "abc07" gives 7. A number too large for Int gives null and skips the block
    // below.
    val ep = episodeNumber ?: Regex("""(\d+)$""").find(episode)?.groupValues?.get(1)?.toIntOrNull()
    if (ep != null) {
        // Spellings for both the given season and season 1 are added, so records that assumed
        // season 1 still match.
        val season = seasonNumber ?: 1
        out += "${series}_$ep"
        out += "${series}_ep$ep"
        out += "$series-ep-$ep"
        out += "$series-ep$ep"
        out += "${series}_ep_$ep"
        out += "${series}_ep_${season}_$ep"
        out += "${series}_ep_1_$ep"
        out += "episode_${series}_s${season}e$ep"
        out += "episode_${series}_s1e$ep"
    }
    // These patterns use the series id parsed from the episode id, which may differ from the
    // seriesId argument.
    Regex("^(\\d+)_ep_(\\d+)_(\\d+)$").find(episode)?.let {
        val seriesFromEpisode = it.groupValues[1]
        val season = it.groupValues[2]
        val epNumber = it.groupValues[3]
        out += "${seriesFromEpisode}_$epNumber"
        out += "${seriesFromEpisode}-ep-$epNumber"
        out += "${seriesFromEpisode}-ep$epNumber"
        out += "${seriesFromEpisode}_ep$epNumber"
        out += "${seriesFromEpisode}_ep_$epNumber"
        out += "episode_${seriesFromEpisode}_s${season}e$epNumber"
    }
    // Season 1 is assumed here because this format carries no season.
    Regex("^(\\d+)-ep-(\\d+)$").find(episode)?.let {
        val seriesFromEpisode = it.groupValues[1]
        val epNumber = it.groupValues[2]
        out += "${seriesFromEpisode}_ep_1_$epNumber"
        out += "${seriesFromEpisode}_$epNumber"
        out += "${seriesFromEpisode}_ep$epNumber"
        out += "episode_${seriesFromEpisode}_s1e$epNumber"
    }
    // Also assumes season 1; the anchored patterns are mutually exclusive, so only one of these
    // three blocks runs.
    Regex("^(\\d+)_(\\d+)$").find(episode)?.let {
        val seriesFromEpisode = it.groupValues[1]
        val epNumber = it.groupValues[2]
        out += "${seriesFromEpisode}_ep_1_$epNumber"
        out += "${seriesFromEpisode}-ep-$epNumber"
        out += "${seriesFromEpisode}_ep$epNumber"
        out += "episode_${seriesFromEpisode}_s1e$epNumber"
    }
    return out
}

/**
 * True when the stored id equals any candidate, comparing raw and dj-stripped forms both ways and
 * ignoring case. For example, stored "DJ-123" matches candidate "123" through the stripped forms.
 * A null or blank stored id never matches.
 */
fun matchesTarget(storedRaw: String?, candidateIds: Set<String>): Boolean {
    if (storedRaw.isNullOrBlank()) return false
    val stored = storedRaw.trim()
    val storedNorm = stored.removePrefix("dj-").removePrefix("DJ-")
    return candidateIds.any { c ->
        val cc = c.trim().removePrefix("dj-").removePrefix("DJ-")
        stored.equals(c, ignoreCase = true) ||
            storedNorm.equals(cc, ignoreCase = true) ||
            storedNorm.equals(c, ignoreCase = true) ||
            stored.equals(cc, ignoreCase = true)
    }
}
