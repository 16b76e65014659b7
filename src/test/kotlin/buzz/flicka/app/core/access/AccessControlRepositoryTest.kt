package buzz.flicka.app.core.access

import buzz.flicka.app.data.model.AccessResult
import buzz.flicka.app.data.model.AccessType
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import java.util.Date
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The access rules that playing and downloading rest on, with the data in the Firestore stand-in. */
@RunWith(RobolectricTestRunner::class)
class AccessControlRepositoryTest {
    /**
     * Taken when JUnit builds the test instance, which happens before reset runs.
     */
    private val db = FirebaseFirestore.getInstance()

    @Before
    fun reset() {
        FirebaseAuth.resetForTests()
        FirebaseFirestore.resetForTests()
        // Without this, a cached decision from an earlier test could answer for a title in this
        // one.
        AccessControlRepository.clearCache()
    }

    /**
     * Creating the account also signs it in; the uid is returned for the documents that name the
     * owner.
     */
    private suspend fun signIn(): String =
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("viewer@flicka.test", "secret-pass").await().user!!.uid

    @Test
    fun withoutUserSignInIsRequired() = runBlocking {
        val repo = AccessControlRepository()
        // After reset no user is signed in, so the test expects sign-in to come before any
        // purchase check.
        val decision = repo.checkAccess("dj-101", AccessType.DJ_MOVIE, priceKes = 50)
        assertEquals(AccessResult.LOGIN_REQUIRED, decision.result)
        assertEquals("Please sign in to download content.", repo.canDownload("dj-101").second)
    }

    @Test
    fun signedInUserWithNothingBoughtIsRefused() = runBlocking {
        signIn()
        // Another user's purchase of the same title grants nothing.
        db.collection("entitlements").document("other").set(mapOf("userId" to "someone-else", "contentId" to "dj-101", "status" to "active")).await()
        val repo = AccessControlRepository()
        val decision = repo.checkAccess("dj-101", AccessType.DJ_MOVIE, priceKes = 50)
        assertEquals(AccessResult.PURCHASE_REQUIRED, decision.result)
        // The price in the refusal is the priceKes argument passed in, here 50.
        assertEquals(50, decision.priceKes)
        assertEquals(Pair(false, "Please purchase this title to download."), repo.canDownload("dj-101"))
    }

    @Test
    fun entitlementOrCompletedOrderGrantsThatContent() = runBlocking {
        val uid = signIn()
        // The entitlement names "101" without the "dj-" prefix, yet the test expects it to grant
        // "dj-101".
        db.collection("entitlements").document("e1").set(mapOf("userId" to uid, "contentId" to "101", "status" to "active")).await()
        val repo = AccessControlRepository()
        assertEquals(AccessResult.ALLOWED, repo.checkAccess("dj-101", AccessType.DJ_MOVIE).result)
        assertTrue(repo.canDownload("dj-101").first)

        // A pending order leaves the other title locked until the order is completed.
        val order = db.collection("orders").document("o1")
        order.set(mapOf("userId" to uid, "contentId" to "dj-202", "status" to "pending", "amount" to 50)).await()
        assertEquals(AccessResult.PURCHASE_REQUIRED, repo.checkAccess("dj-202", AccessType.DJ_MOVIE).result)
        // The same repository instance is asked again. The earlier PURCHASE_REQUIRED must not be
        // served from its cache once the order is completed.
        order.update("status", "completed").await()
        assertEquals(AccessResult.ALLOWED, repo.checkAccess("dj-202", AccessType.DJ_MOVIE).result)
    }

    @Test
    fun activePlanGrantsDjStreamingButNotDownloads() = runBlocking {
        val uid = signIn()
        val user = db.collection("users").document(uid)
        // One hour ahead of now, so the plan is still running when the check is made.
        val inAnHour = Timestamp(Date(System.currentTimeMillis() + 3_600_000))
        user.set(mapOf("subscriptionStatus" to "active", "planId" to "pass_24h", "subscriptionExpiresAt" to inAnHour)).await()
        val repo = AccessControlRepository()
        assertEquals(AccessResult.ALLOWED, repo.checkAccess("dj-303", AccessType.DJ_SERIES).result)
        val (canDownload, why) = repo.canDownload("dj-303")
        assertFalse(canDownload)
        // Only the start of the message is fixed; the rest may vary.
        assertTrue(why.startsWith("Streaming plan active."))

        // An expired plan grants nothing.
        val anHourAgo = Timestamp(Date(System.currentTimeMillis() - 3_600_000))
        // The merge keeps the status and planId, so the changed expiry alone is what turns access
        // off.
        user.set(mapOf("subscriptionExpiresAt" to anHourAgo), SetOptions.merge()).await()
        assertEquals(AccessResult.PURCHASE_REQUIRED, repo.checkAccess("dj-303", AccessType.DJ_SERIES).result)
    }
}
