package buzz.flicka.app.core.network

import buzz.flicka.app.LocalBackend
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NetworkClientReferralTest {

    @Before
    fun setUp() {
        // Must come before any use of NetworkClient, which builds its Retrofit once from the
        // backend URL property.
        LocalBackend.url
        FirebaseAuth.resetForTests()
        FirebaseFirestore.resetForTests()
    }

    @Test
    fun validateTellsAFriendsCodeFromTheUsersOwnAndAnUnknownOne() = runBlocking {
        val auth = FirebaseAuth.getInstance()
        val db = FirebaseFirestore.getInstance()
        val friend = auth.createUserWithEmailAndPassword("jane@example.com", "secret-1").await().user!!
        db.collection("users").document(friend.uid).set(mapOf("displayName" to "Jane Doe")).await()
        // The friend's code is stored as an active document that points at the friend's uid.
        db.collection("referralCodes").document("JANE2024").set(mapOf("ownerUid" to friend.uid, "active" to true)).await()
        auth.createUserWithEmailAndPassword("sam@example.com", "secret-2").await()
        // Signing in as Sam leaves him as the current user, so the token and "own code" are his.
        val me = auth.signInWithEmailAndPassword("sam@example.com", "secret-2").await().user!!
        val bearer = "Bearer " + me.getIdToken(false).await().token
        val api = NetworkClient.flickaApi
        // Sam's own code comes from the backend; it is used below to check the own-code case.
        val myCode = api.getMyReferralCode(bearer).body()!!.code!!

        val valid = api.validateReferralCode(bearer, "JANE2024").body()!!
        assertTrue(valid.valid)
        // Only the first word of the display name "Jane Doe" is expected.
        assertEquals("Jane", valid.referrerFirstName)

        val own = api.validateReferralCode(bearer, myCode).body()!!
        assertFalse(own.valid)
        assertEquals(true, own.isOwnCode)

        val unknown = api.validateReferralCode(bearer, "NOSUCH99").body()!!
        assertFalse(unknown.valid)
        // Compared with assertNotEquals(true) so that either false or null passes for an unknown
        // code.
        assertNotEquals(true, unknown.isOwnCode)

        // A bearer that is not a real token is expected to be refused with 401 before the code is
        // looked at.
        assertEquals(401, api.validateReferralCode("Bearer not-a-token", "JANE2024").code())
    }

    /** A server that answers each connection with the next status, then stops listening. */
    private fun serve(vararg statuses: String): String {
        // Port 0 picks a free port on the loopback address.
        val socket = ServerSocket(0, 0, InetAddress.getLoopbackAddress())
        thread {
            // Answers exactly as many connections as there are statuses, each with a four-byte
            // "busy" body. socket.use then closes the listener, so any further attempt has its
            // connection refused.
            socket.use { for (status in statuses) it.accept().use { c ->
                c.getOutputStream().write("HTTP/1.1 $status\r\nRetry-After: 0\r\nContent-Length: 4\r\nConnection: close\r\n\r\nbusy".toByteArray())
            } }
        }
        return "http://127.0.0.1:${socket.localPort}/"
    }

    @Test
    fun retriesEndInTheLastAnswerOrTheLastAttemptsError() {
        // get(null) works only because the field is static.
        val retries = NetworkClient::class.java.getDeclaredField("resilientInterceptor").apply { isAccessible = true }.get(null) as Interceptor
        val client = OkHttpClient.Builder().addInterceptor(retries).build()
        fun call(url: String) = client.newCall(Request.Builder().url(url).build()).execute()

        // A fourth attempt would find no listener and throw, so the interceptor must stop by the
        // third try and hand back that answer with its body intact. In the next case two 503
        // replies are followed by a refused connection, and the test expects that IOException.
        call(serve("429 Too Many Requests", "429 Too Many Requests", "429 Too Many Requests")).use {
            assertEquals(429, it.code)
            assertEquals("busy", it.body!!.string())
        }
        // Server errors, then no server: the last attempt's failure, not a closed error answer
        assertThrows(IOException::class.java) { call(serve("503 Service Unavailable", "503 Service Unavailable")) }
    }
}
