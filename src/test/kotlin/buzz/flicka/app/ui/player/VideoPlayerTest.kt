/*
 * Runs the player route inside MainActivity against a loopback HTTP server that serves one
 * synthetic Matroska file for every path, with Firestore documents deciding which titles exist and
 * which ones the signed-in viewer may play. Each test opens a route, finds the ExoPlayer inside
 * the PlayerView, and drives it with seeks and taps while turning Robolectric's main looper in
 * small steps. It then checks what is written back, such as watch progress or orders, or which
 * gate or message appears. setUp resets the Firebase backends and the access and download caches
 * before seeding, and tearDown closes every activity and stops the server.
 */
package buzz.flicka.app.ui.player

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.click
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.core.view.children
import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import buzz.flicka.app.LocalBackend
import buzz.flicka.app.MainActivity
import buzz.flicka.app.core.access.AccessControlRepository
import buzz.flicka.app.core.auth.UserSession
import buzz.flicka.app.data.download.DownloadRepository
import buzz.flicka.app.data.download.DownloadedMovie
import buzz.flicka.app.ui.navigation.AppNavigationManager
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.time.Duration
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.tasks.await
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * The player route through MainActivity, on titles whose streams a local server sends: a 60 s
 * Matroska file with a 720p video track and an English subtitle track, and a cue so that it seeks.
 * Robolectric has no decoders, so no track renders and the player's clock is Robolectric's.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h480dp")
class VideoPlayerTest {

    // In the app, effects resume on the main thread, where ExoPlayer must be called; the rule's
    // default dispatcher resumes them on whichever thread completes a call (OkHttp's, IO's).
    @get:Rule
    val compose = createEmptyComposeRule(effectContext = StandardTestDispatcher())

    /**
     * Fetched again from ApplicationProvider on each use.
     */
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private val db = FirebaseFirestore.getInstance()
    /**
     * Every activity launched by open; tests that close one early remove it from the list first.
     */
    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()
    /**
     * Bound in setUp to port 0, so the system picks a free port, which url reads back.
     */
    private lateinit var server: HttpServer
    /**
     * The viewer account created in setUp; entitlements, orders and progress lookups are all keyed
     * by it.
     */
    private lateinit var uid: String

    /**
     * EBML elements, each an id, an 8-byte size and its body: Info says 60 s, Tracks hold the VP9
     * 720p video and the English UTF-8 subtitles, Cues point at the one (empty) cluster.
     */
    private val media: ByteArray = run {
        // Builds an element from the id's hex pairs as bytes, then an 8-byte size, then the bodies
        // joined in order.
        fun el(id: String, vararg body: ByteArray): ByteArray {
            val data = body.fold(ByteArray(0)) { all, part -> all + part }
            // Byte 0 is 1 and bytes 1 to 7 hold the body length big-endian, so a 300-byte body
            // gives 01 00 00 00 00 00 01 2C.
            val size = ByteArray(8) { i -> if (i == 0) 1 else (data.size.toLong() shr (8 * (7 - i))).toByte() }
            return id.chunked(2).map { it.toInt(16).toByte() }.toByteArray() + size + data
        }
        // Every unsigned value takes 8 bytes whatever its size, so an element's length does not
        // depend on the number stored.
        fun uint(id: String, v: Long) = el(id, ByteArray(8) { i -> (v shr (8 * (7 - i))).toByte() })
        fun text(id: String, s: String) = el(id, s.toByteArray())
        // The duration is written as an 8-byte big-endian double.
        val info = el("1549A966", uint("2AD7B1", 1_000_000), el("4489", ByteBuffer.allocate(8).putDouble(60_000.0).array()))
        val tracks = el("1654AE6B",
            el("AE", uint("D7", 1), uint("73C5", 1), uint("83", 1), text("86", "V_VP9"), el("E0", uint("B0", 1280), uint("BA", 720))),
            el("AE", uint("D7", 2), uint("73C5", 2), uint("83", 0x11), text("86", "S_TEXT/UTF8"), text("22B59C", "eng")))
        // Built as a function so its size can be measured before the offset it holds is known.
        fun cues(clusterAt: Long) = el("1C53BB6B", el("BB", uint("B3", 0), el("B7", uint("F7", 1), uint("F1", clusterAt))))
        // cues(0) and cues(clusterAt) have the same size because uint always writes 8 bytes, so
        // this sum is the cluster's real offset after info, tracks and cues.
        val clusterAt = (info.size + tracks.size + cues(0).size).toLong()
        el("1A45DFA3", text("4282", "matroska")) + el("18538067", info, tracks, cues(clusterAt), el("1F43B675", uint("E7", 0)))
    }

    @Before
    fun setUp() {
        FirebaseAuth.resetForTests()
        FirebaseFirestore.resetForTests()
        // Cached access decisions and download entries are held in shared objects and would
        // otherwise carry over between tests.
        AccessControlRepository.clearCache()
        DownloadRepository.items.clear()
        // Evaluated only for the side effects of reading it; the value is discarded.
        LocalBackend.url
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                val from = ex.requestHeaders.getFirst("Range")?.removePrefix("bytes=")?.substringBefore('-')?.toInt() ?: 0
                // A ranged request is answered with 206 and a Content-Range running from from to
                // the last byte of media.
                if (from > 0) ex.responseHeaders.add("Content-Range", "bytes $from-${media.size - 1}/${media.size}")
                ex.sendResponseHeaders(if (from > 0) 206 else 200, (media.size - from).toLong())
                // Write errors are ignored, for example when the player closes the connection
                // before the body is fully sent.
                try { ex.responseBody.use { it.write(media, from, media.size - from) } } catch (_: Exception) { }
            }
            start()
        }
        // Each write is awaited, so seeding is finished before any test opens an activity.
        runBlocking {
            uid = FirebaseAuth.getInstance().createUserWithEmailAndPassword("viewer@flicka.test", "secret-pass").await().user!!.uid
            val movies = db.collection("movies")
            // dj-70 is a single movie priced 20 whose stream is storm.mkv.
            movies.document("dj-70").set(mapOf("title" to "Storm Chaser", "streamUrl" to url("storm.mkv"), "price" to 20)).await()
            // dj-80 is a series of three parts, e1 to e3, each with its own stream path on the
            // same server.
            movies.document("dj-80").set(mapOf("title" to "Vikings", "contentType" to "dj_series", "parts" to (1..3).map {
                mapOf("videoId" to "e$it", "name" to "Episode $it", "streamUrl" to url("ep$it.mkv"))
            })).await()
        }
    }

    @After
    fun tearDown() {
        scenarios.forEach { it.close() }
        server.stop(0)
    }

    /**
     * Every path serves the same bytes; the path only lets the tests tell which stream the player
     * loaded.
     */
    private fun url(path: String) = "http://127.0.0.1:${server.address.port}/$path"

    /**
     * Writes one active entitlement for the viewer per id, using the id as the document id.
     */
    private fun entitle(vararg contentIds: String) = runBlocking {
        contentIds.forEach { db.collection("entitlements").document(it).set(mapOf("userId" to uid, "contentId" to it, "status" to "active")).await() }
    }

    /**
     * Each launch is recorded, so tearDown can close it and playing can look inside the latest
     * one.
     */
    private fun open(route: String) = ActivityScenario.launch<MainActivity>(
        Intent(context, MainActivity::class.java).putExtra("target_route", route)).also { scenarios += it }

    /** Waits while Robolectric's clock, which ExoPlayer's threads run on, moves on 20 ms a turn. */
    private fun waitFor(what: String, condition: () -> Boolean) = compose.waitUntil(what, 20_000) {
        // Every poll first advances the main looper 20 ms, so the player has time to move between
        // checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        condition()
    }

    /**
     * Depth-first search of the view tree for the first PlayerView.
     */
    private fun playerView(v: View): PlayerView? =
        v as? PlayerView ?: (v as? ViewGroup)?.children?.firstNotNullOfOrNull { playerView(it) }

    /** The player on screen once it plays [streamUrl]. */
    private fun playing(streamUrl: String): ExoPlayer {
        var player: ExoPlayer? = null
        // The player is looked up again on each poll, and the wait ends only when it plays exactly
        // streamUrl.
        waitFor("playing $streamUrl") {
            scenarios.last().onActivity { player = playerView(it.window.decorView)?.player as? ExoPlayer }
            player?.currentMediaItem?.localConfiguration?.uri?.toString() == streamUrl && player!!.isPlaying
        }
        return player!!
    }

    /**
     * Progress documents are keyed "<uid>_<docId>"; the tests read docId 70 for the movie dj-70
     * and the full part id for episodes.
     */
    private fun progress(docId: String) = runBlocking { db.collection("watch_progress").document("${uid}_$docId").get().await() }

    /**
     * Substring match, so messages with extra words around the text still count.
     */
    private fun shows(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun movieStreamPlaysSavesProgressLeavesOnBackResumesAndEndRemovesProgress() {
        entitle("dj-70")
        open("player/dj-70/dj_movie/none")
        var player = playing(url("storm.mkv"))
        // The 60 s duration comes from the Info element in media.
        assertEquals(60_000L, player.duration)

        player.seekTo(30_000)
        // Position and duration are stored in seconds: a seek to 30,000 ms is expected as 30, or
        // 31 if a second has played before the save.
        waitFor("progress saved") { progress("70").getLong("position") in 30L..31L }
        assertEquals(60L, progress("70").getLong("duration"))

        scenarios.last().onActivity { it.onBackPressedDispatcher.onBackPressed() }
        // The player must be released as well as the route left.
        waitFor("player left") { AppNavigationManager.currentRoute != "player/{contentId}/{contentType}/{episodeId}" && player.isReleased }

        // Navigating back to the same route inside the same activity must resume from the saved
        // position.
        scenarios.last().onActivity { AppNavigationManager.navigateTo("player/dj-70/dj_movie/none") }
        player = playing(url("storm.mkv"))
        assertTrue(player.currentPosition in 30_000L..40_000L) // resumed, then played on while the wait turned the clock

        // 58 s into a 60 s title is close enough to the end that the saved progress is expected to
        // be deleted.
        player.seekTo(58_000)
        waitFor("progress removed at the end") { !progress("70").exists() }
    }

    @Test
    fun episodePlaysItsStreamSavesProgressUnderItThenTheNextOpensThenThePaywallOfALockedOne() {
        // Episodes 1 and 2 are entitled by their part ids; episode 3 is left locked.
        entitle("dj-80_part_e1", "dj-80_part_e2")
        open("player/dj-80/dj_series/dj-80_part_e1")
        var player = playing(url("ep1.mkv"))

        player.seekTo(20_000)
        waitFor("episode progress saved") { progress("dj-80_part_e1").getLong("position") in 20L..21L }
        // Episode progress is stored under the part id and records that id as episodeId.
        assertEquals("dj-80_part_e1", progress("dj-80_part_e1").getString("episodeId"))

        // Seeking to 100 ms before the end lets episode 1 finish, after which the next entitled
        // episode must start on its own stream.
        player.seekTo(59_900)
        player = playing(url("ep2.mkv"))

        player.seekTo(59_900)
        // Episode 3 has no entitlement, so reaching the end of episode 2 must show the
        // locked-episode paywall that names it.
        waitFor("paywall of the locked episode 3") { shows("Next Episode Locked") && shows("Episode 3: Episode 3") }
    }

    @Test
    fun controlsPlayPauseSeekByDoubleTapAutoHideSpeedSubtitlesAndQuality() {
        entitle("dj-70")
        open("player/dj-70/dj_movie/none")
        val player = playing(url("storm.mkv"))

        compose.onNodeWithContentDescription("Pause").performClick()
        assertFalse(player.playWhenReady)
        compose.onNodeWithContentDescription("Play").performClick()
        assertTrue(player.playWhenReady)

        compose.waitForIdle()
        // After 5 s without input the controls must be hidden, which leaves no Pause button.
        compose.mainClock.advanceTimeBy(5_000)
        assertTrue(compose.onAllNodes(hasContentDescription("Pause")).fetchSemanticsNodes().isEmpty())
        val before = player.currentPosition
        // A double tap on the right quarter must skip forward about 10 s, checked within 9 to 11
        // s.
        compose.onRoot().performTouchInput { doubleClick(Offset(width * 0.75f, height * 0.3f)) }
        assertTrue(player.currentPosition - before in 9_000L..11_000L)
        // Waits for playback to run again before the next gesture.
        playing(url("storm.mkv"))
        // A double tap on the left quarter skips back, landing within 1 s of where the forward
        // skip started.
        compose.onRoot().performTouchInput { doubleClick(Offset(width * 0.25f, height * 0.3f)) }
        assertTrue(player.currentPosition - before in -1_000L..1_000L)
        playing(url("storm.mkv"))
        // A single tap brings the controls back within 500 ms.
        compose.onRoot().performTouchInput { click(Offset(width * 0.75f, height * 0.3f)) }
        compose.mainClock.advanceTimeBy(500)
        compose.onNodeWithContentDescription("Pause").assertExists()

        compose.onNodeWithText("1.0x").performClick()
        compose.onNodeWithText("1.5x").performClick()
        assertEquals(1.5f, player.playbackParameters.speed)
        // Changing the speed also raises a toast naming the new speed.
        assertEquals("Playback speed 1.5x", ShadowToast.getTextOfLatestToast())

        compose.onNodeWithText("Subtitles").performClick()
        compose.onAllNodes(hasText("• en", substring = true)).onFirst().performClick()
        // Picking a subtitle sets the preferred text language; startsWith allows a language tag
        // longer than en.
        assertTrue(player.trackSelectionParameters.preferredTextLanguages.single().startsWith("en"))
        compose.onNodeWithText("Done").performClick()

        compose.onNodeWithText("Auto").performClick()
        compose.onNodeWithText("720p").performClick()
        // Choosing 720p must leave exactly one override, on the video track group whose first
        // format is 720 high.
        val override = player.trackSelectionParameters.overrides.values.single()
        assertEquals(C.TRACK_TYPE_VIDEO, override.type)
        assertEquals(720, override.mediaTrackGroup.getFormat(0).height)

        // Subtitles off disables the text tracks, and a language turns them back on.
        showControls()
        compose.onNodeWithText("Subtitles").performClick()
        compose.onNodeWithText("• Off").performClick()
        // Off must add the text track type to the disabled types, and picking en afterwards must
        // take it back out.
        assertTrue(C.TRACK_TYPE_TEXT in player.trackSelectionParameters.disabledTrackTypes)
        compose.onAllNodes(hasText("• en", substring = true)).onFirst().performClick()
        assertFalse(C.TRACK_TYPE_TEXT in player.trackSelectionParameters.disabledTrackTypes)
        compose.onNodeWithText("Done").performClick()

        // Leaving fullscreen releases the landscape lock; locked controls take no double tap.
        showControls()
        compose.onNodeWithText("Fullscreen").performClick()
        compose.onNodeWithText("Exit Fullscreen").performClick()
        // Exit Fullscreen must return the requested orientation to unspecified.
        scenarios.last().onActivity { assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, it.requestedOrientation) }
        // With Lock on, a right double tap must move playback by less than 1 s either way.
        compose.onNodeWithText("Lock").performClick()
        val locked = player.currentPosition
        compose.onRoot().performTouchInput { doubleClick(Offset(width * 0.75f, height * 0.3f)) }
        assertTrue(player.currentPosition - locked in -1_000L..1_000L)
    }

    /** Lets the controls hide, then taps them back. */
    private fun showControls() {
        // Uses the same 5 s and 500 ms steps as the auto-hide check in the controls test.
        compose.mainClock.advanceTimeBy(5_000)
        compose.onRoot().performTouchInput { click(Offset(width * 0.75f, height * 0.3f)) }
        compose.mainClock.advanceTimeBy(500)
    }

    @Test
    fun planRecheckStopsPlaybackWhenThePlanLapses() {
        val user = db.collection("users").document(uid)
        // No entitlement is written, so playback rests only on this active plan.
        runBlocking { user.set(mapOf("subscriptionStatus" to "active", "planId" to "pass_24h")).await() }
        open("player/dj-70/dj_movie/none")
        val player = playing(url("storm.mkv"))

        runBlocking { user.update("subscriptionStatus", "expired").await() }
        // Moves the compose clock 25 s so the player's plan recheck gets a chance to run before
        // the wait.
        compose.mainClock.advanceTimeBy(25_000)
        waitFor("plan lapsed") { shows("Your streaming plan is no longer active") }
        // The lapse must pause playback, not only show the message.
        assertFalse(player.playWhenReady)
    }

    @Test
    fun refusedAccessShowsTheGateWhoseSignInOpensAuthAndWhoseOrderOpensCheckoutAndNeverCompletes() {
        // While signed out, the route must stop at the sign-in gate.
        FirebaseAuth.getInstance().signOut()
        open("player/dj-70/dj_movie/none")
        waitFor("sign-in gate") { shows("Sign In Required") }
        compose.onNodeWithText("Sign In").performClick()
        waitFor("auth route") { AppNavigationManager.currentRoute?.startsWith("auth") == true }

        // The first activity is closed and dropped from scenarios before signing back in, so a
        // fresh activity opens the route afterwards.
        scenarios.removeAt(0).close()
        runBlocking { FirebaseAuth.getInstance().signInWithEmailAndPassword("viewer@flicka.test", "secret-pass").await() }
        open("player/dj-70/dj_movie/none")
        // Signed in without an entitlement, plan or order, the viewer sees the gate offering the
        // purchase at the movie's price of 20.
        waitFor("access gate") { shows("Buy to Unlock Movie") }
        compose.onNodeWithText("Buy Movie · KES 20").performClick()
        waitFor("waiting for payment") { shows("Awaiting M-Pesa / Paystack Payment...") }

        // Buying must write exactly one pending order for dj-70 for this viewer.
        val order = runBlocking { db.collection("orders").whereEqualTo("userId", uid).get().await() }.documents.single()
        assertEquals("pending", order.getString("status"))
        assertEquals("dj-70", order.getString("contentId"))
        // The checkout opens as an outside activity whose URL carries the type, the content id and
        // the new order id.
        val checkout = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity
        assertTrue(checkout.data.toString().startsWith("https://cinevo.example/checkout?type=dj_movie&contentId=dj-70&orderId=${order.id}"))

        compose.onNodeWithText("Refresh Access Status").performClick()
        compose.onNodeWithText("I already paid. Check Access").performClick()
        // Fifty turns of 20 ms give the refresh about 1 s of looper time before the pending state
        // is checked again.
        repeat(50) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) }
        compose.waitForIdle()
        assertTrue(shows("Awaiting M-Pesa / Paystack Payment..."))
        // Nothing here completes the order, so it stays pending and the waiting message stays on
        // screen.
        assertEquals("pending", runBlocking { db.collection("orders").document(order.id).get().await() }.getString("status"))
    }

    @Test
    fun signingOutLocksWhatTheSignedOutUserBought() {
        // A completed order, not an entitlement, is what lets the viewer play here.
        runBlocking { db.collection("orders").add(mapOf("userId" to uid, "contentId" to "dj-70", "status" to "completed")).await() }
        open("player/dj-70/dj_movie/none")
        playing(url("storm.mkv"))
        // Closed before signing out, so a fresh activity opens the route after the sign-out.
        scenarios.removeAt(0).close()

        // After UserSession.signOut, the same purchase must no longer open playback.
        UserSession.signOut()
        open("player/dj-70/dj_movie/none")
        waitFor("sign-in gate") { shows("Sign In Required") }
    }

    @Test
    fun anUnknownTitleShowsTheErrorWhoseExitLeaves() {
        // dj-404 has no movie document.
        open("player/dj-404/dj_movie/none")
        waitFor("error") { shows("Playback Unavailable") && shows("This title is not available.") }
        compose.onNodeWithText("Exit").performClick()
        waitFor("player left") { AppNavigationManager.currentRoute != "player/{contentId}/{contentType}/{episodeId}" }
    }

    @Test
    fun aCompletedDownloadPlaysFromItsLocalFile() {
        entitle("dj-70")
        // The download is the same media written to app storage, so it can play like the stream.
        val file = File(context.filesDir, "Storm Chaser.mkv").apply { writeBytes(media) }
        // Added straight to the repository as a completed download pointing at that file.
        DownloadRepository.items.add(DownloadedMovie(
            id = "dj-70", title = "Storm Chaser", djName = "DJ Afro", posterUrl = null, sizeMb = 1, quality = "1080p",
            isSeries = false, streamUrl = url("storm.mkv"), progress = 1f, isDownloading = false, isPaused = false,
            isCompleted = true, localFilePath = file.absolutePath))
        open("downloads")
        waitFor("downloads") { shows("Storm Chaser") }
        compose.onNodeWithContentDescription("Play").performClick()
        // Playback must use the file URI, not the movie's streamUrl.
        playing(Uri.fromFile(file).toString())
    }
}
