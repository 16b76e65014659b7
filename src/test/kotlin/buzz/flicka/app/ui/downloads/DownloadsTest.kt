/*
 * Drives real downloads through MainActivity's downloads route against an HTTP server on a free
 * loopback port. The server sends a 2 MiB pattern in 64 KiB chunks, honours "bytes=N-" ranges and
 * records each Range header. Tests start downloads through DownloadRepository.addDownload, then
 * check progress on screen and in notifications, the finished file's bytes, pause and resume from
 * the partial file, and deletion. They also cover reloading the list after a simulated restart, a
 * pause during a stalled read, and a server error. setUp empties the shared repository and starts
 * the server; tearDown closes the activities and stops the server.
 */
package buzz.flicka.app.ui.downloads

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Environment
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import buzz.flicka.app.LocalBackend
import buzz.flicka.app.MainActivity
import buzz.flicka.app.data.download.DownloadRepository
import buzz.flicka.app.data.download.FlickaDownloadService
import buzz.flicka.app.ui.navigation.AppNavigationManager
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.Collections
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Downloads through MainActivity, from a local HTTP server that honours Range and sends slowly. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h3000dp")
class DownloadsTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    private val context: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * 2,097,152 bytes where byte i is i*31 mod 251; for example byte 10 is 310 mod 251 = 59. A
     * file with missing or reordered chunks therefore fails the byte comparison.
     */
    private val data = ByteArray(2 * 1024 * 1024) { (it * 31 % 251).toByte() }
    /**
     * Server handler code appends while the test thread reads, so the list is synchronized; a null
     * entry records a request without Range.
     */
    private val ranges: MutableList<String?> = Collections.synchronizedList(mutableListOf())
    private lateinit var server: HttpServer
    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    @Before
    fun setUp() {
        FirebaseAuth.resetForTests()
        FirebaseFirestore.resetForTests()
        LocalBackend.url
        // The repository is a process-wide object: drop what an earlier test left in it.
        DownloadRepository.items.toList().forEach { DownloadRepository.pauseDownload(it.id) }
        DownloadRepository.items.clear()
        // Port 0 takes any free port; url() reads the one that was chosen.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // stall.mp4 holds back for 1.5 s after the first 64 KB of a full reply
            for (path in listOf("/movie.mp4", "/stall.mp4")) createContext(path) { ex ->
                val range = ex.requestHeaders.getFirst("Range")
                ranges.add(range)
                // "bytes=131072-" gives 131072, and no header gives 0, meaning a full reply; only
                // the open-ended form is parsed.
                val from = range?.removePrefix("bytes=")?.removeSuffix("-")?.toInt() ?: 0
                if (range != null) ex.responseHeaders.add("Content-Range", "bytes $from-${data.size - 1}/${data.size}")
                // 206 with the remaining length for a range; otherwise 200 for all 2,097,152
                // bytes.
                ex.sendResponseHeaders(if (range != null) 206 else 200, (data.size - from).toLong())
                try {
                    ex.responseBody.use { out ->
                        for (offset in from until data.size step 65536) {
                            out.write(data, offset, minOf(65536, data.size - offset))
                            out.flush()
                            // At 80 ms per chunk, a full reply of 32 chunks takes about 2.6 s.
                            // stall.mp4 instead waits 1.5 s after its first chunk, and only on a
                            // reply without Range, so a resumed request is not held.
                            Thread.sleep(if (path == "/stall.mp4" && range == null && offset == 0) 1500 else 80)
                        }
                    }
                } catch (_: Exception) { }
            }
            // A length of -1 means no body, so the client gets a 500 with nothing to read.
            createContext("/broken.mp4") { ex -> ex.sendResponseHeaders(500, -1); ex.close() }
            start()
        }
    }

    @After
    fun tearDown() {
        scenarios.forEach { it.close() }
        server.stop(0)
    }

    private fun url(path: String) = "http://127.0.0.1:${server.address.port}/$path"

    /**
     * The target_route extra asks MainActivity for the downloads route; the two waits cover the
     * route change and the screen's first content.
     */
    private fun launchDownloads(): ActivityScenario<MainActivity> {
        val scenario = ActivityScenario.launch<MainActivity>(
            Intent(context, MainActivity::class.java).putExtra("target_route", "downloads")).also { scenarios += it }
        compose.waitUntil(15_000) { AppNavigationManager.currentRoute == "downloads" }
        waitForText("Storage Used")
        return scenario
    }

    private fun waitForText(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /** What the details screen's startRealDownload hands to the repository. */
    private fun startDownload(id: String, title: String, path: String = "movie.mp4") =
        DownloadRepository.addDownload(id, title, "DJ Afro", null, "1080p HD", false, url(path), context)

    /**
     * Expected location: the app's external Movies directory, or filesDir when that is null, with
     * a name such as "Flicka_Storm Rising_m1.mp4".
     */
    private fun savedFile(id: String, title: String) =
        File(context.getExternalFilesDir(Environment.DIRECTORY_MOVIES) ?: context.filesDir, "Flicka_${title}_$id.mp4")

    private fun notificationTitles(): List<String> =
        shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
            .map { it.extras.getString(Notification.EXTRA_TITLE) ?: "" }

    @Test
    fun startShowsProgressOnScreenAndInItsNotificationThenTheCompleteFilePlays() {
        launchDownloads()
        waitForText("No Downloads Yet")
        startDownload("m1", "Storm Rising")
        // Starting a download must start FlickaDownloadService.
        assertEquals(FlickaDownloadService::class.java.name,
            shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedService.component?.className)

        compose.waitUntil(15_000) { DownloadRepository.getItem("m1")!!.progress > 0f }
        waitForText("Downloads In Progress")
        waitForText("1 active")
        compose.waitUntil(5_000) { notificationTitles().any { it == "⬇ Downloading Storm Rising" } }

        compose.waitUntil(20_000) { DownloadRepository.isDownloaded("m1") }
        assertArrayEquals(data, savedFile("m1", "Storm Rising").readBytes())
        compose.waitUntil(5_000) { notificationTitles().contains("✅ Download Complete") }
        // 2 MiB is shown on screen as "2 MB".
        waitForText("2 MB · Downloaded")

        compose.onNodeWithContentDescription("Play").performClick()
        // Compared with the route pattern, placeholders included, not with a filled-in path.
        compose.waitUntil(5_000) { AppNavigationManager.currentRoute == "player/{contentId}/{contentType}/{episodeId}" }
        assertEquals(savedFile("m1", "Storm Rising").absolutePath, DownloadRepository.getLocalPath("m1"))
    }

    @Test
    fun pauseThenResumeContinuesFromTheBytesOnDiskAndDeleteRemovesFileAndEntry() {
        launchDownloads()
        startDownload("m2", "Night Run")
        compose.waitUntil(15_000) { DownloadRepository.getItem("m2")!!.progress > 0f }
        compose.onNodeWithContentDescription("Pause").performClick()
        waitForText("Paused")
        assertTrue(DownloadRepository.isPaused("m2"))
        // Gives the download time to stop before the partial file is measured.
        Thread.sleep(300)
        // Partial data sits beside the final name, with .part in place of .mp4.
        val part = File(savedFile("m2", "Night Run").path.removeSuffix(".mp4") + ".part")
        val onDisk = part.length()
        assertTrue(onDisk in 1 until data.size)

        compose.onNodeWithContentDescription("Resume").performClick()
        compose.waitUntil(20_000) { DownloadRepository.isDownloaded("m2") }
        // The resume must ask for exactly the bytes already on disk, for example "bytes=131072-"
        // after two chunks.
        assertEquals("bytes=$onDisk-", ranges.last())
        val file = savedFile("m2", "Night Run")
        assertArrayEquals(data, file.readBytes())

        compose.onNodeWithContentDescription("More").performClick()
        compose.onNodeWithText("Remove Download").performClick()
        waitForText("Are you sure you want to remove \"Night Run\"")
        compose.onNodeWithText("Delete").performClick()
        waitForText("No Downloads Yet")
        assertFalse(file.exists())
        assertFalse(DownloadRepository.hasEntry("m2"))
    }

    @Test
    fun screenShowsStorageAndContinueWatchingAndTheListSurvivesARestart() {
        runBlocking {
            val uid = FirebaseAuth.getInstance().createUserWithEmailAndPassword("ann@example.com", "secret1").await().user!!.uid
            val db = FirebaseFirestore.getInstance()
            db.collection("movies").document("m1").set(mapOf("title" to "Storm Rising", "contentType" to "movie")).await()
            db.collection("watch_progress").document("p1").set(mapOf(
                "userId" to uid, "contentId" to "m1", "position" to 1200L, "duration" to 3600L)).await()
        }
        val scenario = launchDownloads()
        waitForText("No Downloads Yet")
        waitForText("40m left")

        startDownload("m3", "Done Deal")
        compose.waitUntil(20_000) { DownloadRepository.isDownloaded("m3") }
        startDownload("m4", "Half Way")
        compose.waitUntil(15_000) { DownloadRepository.getItem("m4")!!.progress > 0f }
        DownloadRepository.pauseDownload("m4", context)
        // Lets the paused download settle before the activity closes.
        Thread.sleep(300)
        scenario.close()

        // A new process: the in-memory list is gone and init reads it back from disk.
        DownloadRepository.items.clear()
        // isInitialized is reset through reflection so the init call below starts as it would in a
        // new process.
        DownloadRepository::class.java.getDeclaredField("isInitialized").apply { isAccessible = true }.setBoolean(DownloadRepository, false)
        DownloadRepository.init(context)
        assertTrue(DownloadRepository.isDownloaded("m3"))
        assertTrue(DownloadRepository.isPaused("m4"))
        // The paused item keeps its downloaded byte count across the reload.
        assertNotNull(DownloadRepository.getItem("m4")!!.downloadedBytes.takeIf { it > 0 })

        launchDownloads()
        waitForText("Done Deal")
        waitForText("Half Way")
        waitForText("1 paused")
    }

    @Test
    fun aPauseDuringAStalledReadStaysPausedAndTheResumeCompletesTheFile() {
        launchDownloads()
        startDownload("m6", "Slow Start", "stall.mp4")
        val part = File(savedFile("m6", "Slow Start").path.removeSuffix(".mp4") + ".part")
        // Once at least one 64 KiB chunk is written, the server is in its 1.5 s hold.
        compose.waitUntil(10_000) { part.length() >= 65536 }
        DownloadRepository.pauseDownload("m6", context)
        // Waits past the hold so the blocked read returns after the pause; the item must still be
        // paused and must not have restarted.
        Thread.sleep(2_000)
        val item = DownloadRepository.getItem("m6")!!
        assertTrue(item.isPaused && !item.isDownloading)
        DownloadRepository.resumeDownload("m6", context)
        compose.waitUntil(20_000) { DownloadRepository.isDownloaded("m6") }
        assertArrayEquals(data, savedFile("m6", "Slow Start").readBytes())
    }

    @Test
    fun aServerErrorEndsPausedWithRetry() {
        launchDownloads()
        startDownload("m5", "Broken Reel", "broken.mp4")
        // speedText "Error" marks the failure; the item must end paused, not completed, and the
        // screen must offer a retry.
        compose.waitUntil(15_000) { DownloadRepository.getItem("m5")!!.speedText == "Error" }
        val item = DownloadRepository.getItem("m5")!!
        assertTrue(item.isPaused && !item.isDownloading && !item.isCompleted)
        waitForText("Tap to retry")
    }
}
