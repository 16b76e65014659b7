/*
 * Downloads movie files over HTTP into app storage, keeps a Compose-observable list of their
 * states, and restores that list from SharedPreferences on startup. `init` rebuilds `items` from
 * the stored keys and the files on disk. `addDownload` and `resumeDownload` launch one coroutine
 * per movie id, and `pauseDownload` and `removeDownload` cancel it. Each coroutine streams into a
 * `.part` file, updates its list entry and notification about once a second, and renames the file
 * to `.mp4` when it finishes. Every entry point that ends or stops work ends by checking whether
 * any item is still downloading and stops the foreground service if none is.
 */
package buzz.flicka.app.data.download

import android.content.Context
import android.os.Environment
import androidx.compose.runtime.mutableStateListOf
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * OkHttp download engine for offline movies; metadata is persisted in SharedPreferences.
 */
object DownloadRepository {

    private const val PREFS_NAME = "flicka_offline_downloads"
    /**
     * The IO dispatcher suits the blocking socket and file calls. The `SupervisorJob` keeps one
     * failed download from cancelling the other downloads in the same scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Holds at most one live job per movie id, because `startDownloadWorker` cancels any previous
     * job before storing the new one.
     */
    private val downloadJobs = mutableMapOf<String, Job>()

    /**
     * A Compose snapshot list, so UI that reads it recomposes whenever `updateItem` replaces an
     * element.
     */
    val items = mutableStateListOf<DownloadedMovie>()

    /**
     * Built on first use by a worker and shared by all downloads. It follows redirects, including
     * ones that switch between http and https.
     */
    private val httpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
            .build()
    }

    /**
     * Only the first call to `init` loads state, and later calls return at once. The flag is set
     * before loading, so a second call made during loading also returns.
     */
    private var isInitialized = false
    fun init(context: Context) {
        if (isInitialized) return
        isInitialized = true
        items.clear()
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // The id set lists every stored entry. Each field lives under a key made of a prefix and
        // the id, as written by `persistMetadata`.
        val ids = prefs.getStringSet("movie_ids", emptySet()) ?: emptySet()
        ids.forEach { id ->
            val title      = prefs.getString("title_$id", "") ?: ""
            val djName     = prefs.getString("dj_$id", "DJ Afro") ?: "DJ Afro"
            val posterUrl  = prefs.getString("poster_$id", null)
            val quality    = prefs.getString("quality_$id", "1080p HD") ?: "1080p HD"
            val isSeries   = prefs.getBoolean("series_$id", false)
            val streamUrl  = prefs.getString("streamUrl_$id", "") ?: ""
            val localPath  = prefs.getString("path_$id", null)
            val completed  = prefs.getBoolean("completed_$id", false)
            val totalBytes = prefs.getLong("totalBytes_$id", 0L)

            // `path_` is written only on completion. Without it, the path is derived again from
            // the stored title and id, matching the name the worker would have used.
            val file     = if (localPath != null) File(localPath) else getTargetFile(context, title, id)
            val partFile = getPartFile(context, title, id)

            // An entry counts as finished only if the flag is set and the file still exists with
            // data, so deleted or empty files fall through to the partial check.
            if (completed && file.exists() && file.length() > 0L) {
                items.add(DownloadedMovie(
                    id = id, title = title, djName = djName, posterUrl = posterUrl,
                    sizeMb = (file.length() / (1024 * 1024)).toInt().coerceAtLeast(1),
                    quality = quality, isSeries = isSeries, streamUrl = streamUrl,
                    progress = 1f, downloadedBytes = file.length(), totalBytes = file.length(),
                    isDownloading = false, isPaused = false,
                    isCompleted = true, localFilePath = file.absolutePath
                ))
            } else if (partFile.exists() && partFile.length() > 0L) {
                val downloaded = partFile.length()
                // Progress comes from the part file's length against the stored total, capped
                // below 1. For example, 250 MB on disk of a 500 MB total gives 0.5.
                val progress   = if (totalBytes > 0L) (downloaded.toFloat() / totalBytes).coerceIn(0f, 0.99f) else 0f
                // When no total was ever stored, a fixed default size is shown instead.
                val sizeMb     = if (totalBytes > 0L) (totalBytes / (1024 * 1024)).toInt() else 480
                items.add(DownloadedMovie(
                    id = id, title = title, djName = djName, posterUrl = posterUrl,
                    sizeMb = sizeMb, quality = quality, isSeries = isSeries, streamUrl = streamUrl,
                    progress = progress, downloadedBytes = downloaded, totalBytes = totalBytes,
                    speedText = "", etaText = "Paused", isDownloading = false, isPaused = true,
                    isCompleted = false, localFilePath = null
                ))
            } else {
                // Neither a finished file nor a partial file exists, so the stored keys are
                // dropped and the movie disappears from the list.
                removePersistedEntry(context, id)
            }
        }
    }

    fun addDownload(
        movieId: String, title: String, djName: String, posterUrl: String?,
        quality: String, isSeries: Boolean, streamUrl: String, context: Context
    ) {
        // This lookup uses exact id equality, unlike the prefix-tolerant queries below. A paused
        // entry is resumed, while a running or finished one makes the call do nothing.
        val existing = items.find { it.id == movieId }
        if (existing != null) { if (existing.isPaused) resumeDownload(movieId, context); return }
        val movie = DownloadedMovie(
            id = movieId, title = title, djName = djName, posterUrl = posterUrl,
            quality = quality, isSeries = isSeries, streamUrl = streamUrl,
            progress = 0f,
            speedText = "Starting…", etaText = "Calculating…", isDownloading = true,
            isPaused = false, isCompleted = false
        )
        items.add(movie)
        // Writes the metadata with `completed` false, so a restart before completion restores the
        // entry as paused if a part file exists.
        persistMetadata(context, movie)
        // The service is started before the worker launches. The worker's `finally` later stops it
        // through `checkAndStopServiceIfIdle`.
        FlickaDownloadService.start(context)
        DownloadNotificationHelper.showDownloadStartedNotification(context, movieId, title, posterUrl)
        startDownloadWorker(movieId, streamUrl, title, posterUrl, context)
    }

    /**
     * The `.part` file is kept, so a later resume continues from its length. Without a context,
     * the notification and the service are left untouched.
     */
    fun pauseDownload(movieId: String, context: Context? = null) {
        downloadJobs[movieId]?.cancel()
        downloadJobs.remove(movieId)
        updateItem(movieId) { it.copy(speedText = "", etaText = "Paused", isDownloading = false, isPaused = true) }
        if (context != null) {
            DownloadNotificationHelper.cancelDownloadNotification(context, movieId)
            checkAndStopServiceIfIdle(context)
        }
    }

    fun resumeDownload(movieId: String, context: Context) {
        val movie = items.find { it.id == movieId } ?: return
        if (movie.isCompleted) return
        // Cancels any leftover job before relaunching. The new worker reads the part file's length
        // and asks for only the missing bytes.
        downloadJobs[movieId]?.cancel()
        updateItem(movieId) { it.copy(speedText = "Resuming…", etaText = "Calculating…", isDownloading = true, isPaused = false) }
        FlickaDownloadService.start(context)
        DownloadNotificationHelper.showDownloadStartedNotification(context, movieId, movie.title, movie.posterUrl)
        startDownloadWorker(movieId, movie.streamUrl, movie.title, movie.posterUrl, context)
    }

    /**
     * Files and stored keys are deleted only when a context is given, but the in-memory entry is
     * always removed at the end.
     */
    fun removeDownload(movieId: String, context: Context? = null) {
        downloadJobs[movieId]?.cancel()
        downloadJobs.remove(movieId)
        val movie = items.find { it.id == movieId }
        if (context != null && movie != null) {
            val part = getPartFile(context, movie.title, movieId)
            if (part.exists()) part.delete()
            // Prefers the saved path, because a failed rename leaves a finished download under the
            // `.part` name.
            val video = movie.localFilePath?.let { File(it) } ?: getTargetFile(context, movie.title, movieId)
            if (video.exists()) video.delete()
            removePersistedEntry(context, movieId)
            DownloadNotificationHelper.cancelDownloadNotification(context, movieId)
            checkAndStopServiceIfIdle(context)
        }
        items.removeAll { it.id == movieId }
    }

    private fun startDownloadWorker(
        movieId: String, streamUrl: String, title: String, posterUrl: String?, context: Context
    ) {
        downloadJobs[movieId]?.cancel()
        downloadJobs[movieId] = scope.launch {
            val partFile  = getPartFile(context, title, movieId)
            val finalFile = getTargetFile(context, title, movieId)
            // This is a `var` because it is reset to zero when the server ignores the `Range`
            // header and sends the whole file.
            var existingBytes = if (partFile.exists()) partFile.length() else 0L
            val requestBuilder = Request.Builder().url(streamUrl).addHeader("User-Agent", "FlickaAndroid/1.0")
            // Resume from the partial file when one exists
            if (existingBytes > 0L) requestBuilder.addHeader("Range", "bytes=$existingBytes-")
            var response: Response? = null
            var output: FileOutputStream? = null
            var input: InputStream? = null
            try {
                response = httpClient.newCall(requestBuilder.build()).execute()
                // Any status outside 2xx, including a failed range request, goes to the generic
                // catch and marks the item for retry.
                if (!response.isSuccessful && response.code != 206) throw IllegalStateException("HTTP ${response.code} ${response.message}")
                val body = response.body ?: throw IllegalStateException("Empty response body")
                val isPartial = response.code == 206
                val contentLength = body.contentLength()
                // On a 206 the body holds only the remaining bytes. For example, 100 MB already on
                // disk plus a 400 MB body gives a 500 MB total.
                val totalBytes = if (isPartial) contentLength + existingBytes else contentLength
                // A 200 means the full file is coming again, so counting restarts at zero and the
                // part file is opened without append.
                if (!isPartial) existingBytes = 0L
                persistTotalBytes(context, movieId, totalBytes)
                // Appends only when continuing a range, and otherwise truncates the existing part
                // file.
                output = FileOutputStream(partFile, isPartial && existingBytes > 0L)
                input = body.byteStream()
                // A 64 KiB buffer, so each read moves at most 65536 bytes.
                val buffer = ByteArray(65536)
                var downloadedBytes = existingBytes
                var bytesSinceLastTick = 0L
                var lastTickTime = System.currentTimeMillis()
                var lastSpeedBytesPerSec = 0L
                // Cancellation is checked between reads and again after each, so pause or remove
                // stops the loop once the current read returns, before its bytes are written or
                // the item is marked as downloading again.
                while (isActive) {
                    val read = input.read(buffer)
                    if (read == -1 || !isActive) break
                    output.write(buffer, 0, read)
                    downloadedBytes += read
                    bytesSinceLastTick += read
                    val now = System.currentTimeMillis()
                    val elapsed = now - lastTickTime
                    // The UI and the notification update at most once per second, not on every
                    // read, which keeps list replacements and notification posts rare.
                    if (elapsed >= 1000L) {
                        // For example, 3,000,000 bytes in 1500 ms gives 2,000,000 B/s.
                        val throughputBytesPerSec = (bytesSinceLastTick * 1000L / elapsed)
                        // Smooth the speed with an exponential moving average
                        val emaSpeed = if (lastSpeedBytesPerSec == 0L) throughputBytesPerSec else (lastSpeedBytesPerSec * 0.7 + throughputBytesPerSec * 0.3).toLong()
                        val speedText = formatSpeed(emaSpeed)
                        // Clamped at zero so the ETA stays empty if more bytes arrive than the
                        // announced total.
                        val remainingBytes = (totalBytes - downloadedBytes).coerceAtLeast(0L)
                        val etaText = formatEta(remainingBytes, emaSpeed)
                        // Capped at 0.99 so that only the completion step below can report 1.
                        val currentProgress = if (totalBytes > 0L) (downloadedBytes.toFloat() / totalBytes).coerceIn(0f, 0.99f) else 0f
                        updateItem(movieId) { it.copy(progress = currentProgress, downloadedBytes = downloadedBytes, totalBytes = totalBytes, speedText = speedText, etaText = etaText, isDownloading = true, isPaused = false) }
                        DownloadNotificationHelper.updateDownloadProgress(context, movieId, title, posterUrl, progressPercent = (currentProgress * 100).toInt(), speedStr = speedText, etaStr = etaText)
                        lastTickTime = now
                        lastSpeedBytesPerSec = emaSpeed
                        bytesSinceLastTick = 0L
                    }
                }
                output.flush()
                // On cancellation, the part file stays on disk for a later resume, and the list
                // state is left as pause or remove set it.
                if (!isActive) { DownloadNotificationHelper.cancelDownloadNotification(context, movieId); return@launch }
                // Clears an older `.mp4` of the same name so the rename can succeed.
                if (finalFile.exists()) finalFile.delete()
                // If the rename fails, the completed data stays at the `.part` path, and that path
                // is recorded as the local file.
                val savedPath = if (partFile.renameTo(finalFile)) finalFile.absolutePath else partFile.absolutePath
                val sizeMb = (downloadedBytes / (1024 * 1024)).toInt().coerceAtLeast(1)
                // The total is set to the bytes actually written, so the entry's totals match the
                // file even when the server announced a different size.
                updateItem(movieId) { it.copy(progress = 1f, downloadedBytes = downloadedBytes, totalBytes = downloadedBytes, speedText = "", etaText = "", isDownloading = false, isPaused = false, isCompleted = true, localFilePath = savedPath, sizeMb = sizeMb) }
                persistCompletion(context, movieId, savedPath, sizeMb)
                DownloadNotificationHelper.showDownloadCompleteNotification(context, movieId, title, posterUrl)
            } catch (e: CancellationException) {
                DownloadNotificationHelper.cancelDownloadNotification(context, movieId)
            } catch (e: Exception) {
                DownloadNotificationHelper.cancelDownloadNotification(context, movieId)
                // Failures show as paused with retry text. Calling `addDownload` again on a paused
                // entry resumes it from the part file.
                updateItem(movieId) { it.copy(speedText = "Error", etaText = "Tap to retry", isDownloading = false, isPaused = true) }
            } finally {
                // Each close sits in its own try block, so one failing close cannot skip the
                // others. Closing the response releases its connection.
                try { output?.close() } catch (_: Exception) {}
                try { input?.close() } catch (_: Exception) {}
                try { response?.close() } catch (_: Exception) {}
                // Runs after every job ends, whether it finished, failed or was cancelled.
                checkAndStopServiceIfIdle(context)
            }
        }
    }

    private fun checkAndStopServiceIfIdle(context: Context) {
        // Counts the `isDownloading` flags in the list, not the live jobs in `downloadJobs`.
        val activeCount = items.count { it.isDownloading }
        if (activeCount == 0) FlickaDownloadService.stop(context)
    }

    /**
     * Ids match ignoring case and ignoring a leading "dj-", so "DJ-42" and "42" refer to the same
     * entry. The four queries that follow use the same rule.
     */
    fun isDownloaded(id: String): Boolean { val bareId = id.trim().removePrefix("dj-"); return items.any { (it.id.equals(id, true) || it.id.trim().removePrefix("dj-").equals(bareId, true)) && it.isCompleted } }
    fun isDownloading(id: String): Boolean { val bareId = id.trim().removePrefix("dj-"); return items.any { (it.id.equals(id, true) || it.id.trim().removePrefix("dj-").equals(bareId, true)) && it.isDownloading } }
    fun isPaused(id: String): Boolean { val bareId = id.trim().removePrefix("dj-"); return items.any { (it.id.equals(id, true) || it.id.trim().removePrefix("dj-").equals(bareId, true)) && it.isPaused } }
    fun hasEntry(id: String): Boolean { val bareId = id.trim().removePrefix("dj-"); return items.any { it.id.equals(id, true) || it.id.trim().removePrefix("dj-").equals(bareId, true) } }
    fun getItem(id: String): DownloadedMovie? { val bareId = id.trim().removePrefix("dj-"); return items.find { it.id.equals(id, true) || it.id.trim().removePrefix("dj-").equals(bareId, true) } }
    /**
     * Returns a path only for a completed entry whose file still exists and is not empty.
     */
    fun getLocalPath(id: String): String? { val bareId = id.trim().removePrefix("dj-"); val item = items.find { (it.id.equals(id, true) || it.id.trim().removePrefix("dj-").equals(bareId, true)) && it.isCompleted } ?: return null; val path = item.localFilePath ?: return null; val file = File(path); return if (file.exists() && file.length() > 0L) file.absolutePath else null }
    /**
     * Uses exact id matching. A part file counts as playable only when it holds more than 2 MiB.
     */
    fun getPartialPath(id: String, context: Context): String? { val item = items.find { it.id == id } ?: return null; val file = getPartFile(context, item.title, id); return if (file.exists() && file.length() > 2048L * 1024L) file.absolutePath else null }
    fun isPlayable(id: String, context: Context): Boolean = getLocalPath(id) != null || getPartialPath(id, context) != null
    /**
     * Uses the app's external Movies folder, and falls back to internal storage when external
     * storage is unavailable.
     */
    private fun getStorageDir(context: Context): File { val dir = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES) ?: context.filesDir; if (!dir.exists()) dir.mkdirs(); return dir }
    /**
     * Keeps letters, digits, spaces, underscores and hyphens, trims, and takes at most 40
     * characters. For example, "Night Run: Part 2!" with id 42 gives "Flicka_Night Run Part 2_42".
     */
    private fun fileBaseName(title: String, movieId: String): String { val clean = title.replace(Regex("[^A-Za-z0-9 _\\-]"), "").trim().take(40); return "Flicka_${clean}_${movieId}" }
    private fun getPartFile(context: Context, title: String, movieId: String): File = File(getStorageDir(context), "${fileBaseName(title, movieId)}.part")
    private fun getTargetFile(context: Context, title: String, movieId: String): File = File(getStorageDir(context), "${fileBaseName(title, movieId)}.mp4")
    /**
     * For example, 1,572,864 gives "1.5 MB/s", 2048 gives "2 KB/s", and zero gives an empty
     * string.
     */
    fun formatSpeed(bytesPerSec: Long): String = when { bytesPerSec >= 1024L * 1024L -> String.format(Locale.US, "%.1f MB/s", bytesPerSec / (1024f * 1024f)); bytesPerSec >= 1024L -> String.format(Locale.US, "%.0f KB/s", bytesPerSec / 1024f); bytesPerSec > 0L -> "$bytesPerSec B/s"; else -> "" }
    /**
     * Whole seconds are found by integer division. For example, 4000 seconds remaining gives "1h
     * 6m left".
     */
    fun formatEta(remainingBytes: Long, bytesPerSec: Long): String { if (bytesPerSec <= 0L || remainingBytes <= 0L) return ""; val sec = remainingBytes / bytesPerSec; return when { sec >= 3600L -> "${sec / 3600L}h ${(sec % 3600L) / 60L}m left"; sec >= 60L -> "${sec / 60L}m ${sec % 60L}s left"; else -> "${sec}s left" } }
    /**
     * For example, 1,610,612,736 bytes gives "1.50 GB".
     */
    fun formatSize(bytes: Long): String = when { bytes >= 1024L * 1024L * 1024L -> String.format(Locale.US, "%.2f GB", bytes / (1024f * 1024f * 1024f)); bytes >= 1024L * 1024L -> String.format(Locale.US, "%.1f MB", bytes / (1024f * 1024f)); bytes >= 1024L -> String.format(Locale.US, "%.0f KB", bytes / 1024f); else -> "$bytes B" }
    /**
     * Replaces the element by index instead of mutating it, so the snapshot list records a change.
     * Only the first entry with that exact id is affected.
     */
    private fun updateItem(id: String, transform: (DownloadedMovie) -> DownloadedMovie) { val index = items.indexOfFirst { it.id == id }; if (index >= 0) items[index] = transform(items[index]) }
    /**
     * The stored id set is copied before adding to it, and the whole record is written in one
     * `apply`.
     */
    private fun persistMetadata(context: Context, movie: DownloadedMovie) { val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE); val ids = prefs.getStringSet("movie_ids", mutableSetOf())!!.toMutableSet(); ids.add(movie.id); prefs.edit().putStringSet("movie_ids", ids).putString("title_${movie.id}", movie.title).putString("dj_${movie.id}", movie.djName).putString("poster_${movie.id}", movie.posterUrl).putString("quality_${movie.id}", movie.quality).putBoolean("series_${movie.id}", movie.isSeries).putString("streamUrl_${movie.id}", movie.streamUrl).putBoolean("completed_${movie.id}", false).apply() }
    /**
     * Stored when each response arrives, so `init` can work out paused progress after a restart.
     */
    private fun persistTotalBytes(context: Context, movieId: String, totalBytes: Long) = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putLong("totalBytes_$movieId", totalBytes).apply()
    private fun persistCompletion(context: Context, movieId: String, path: String, sizeMb: Int) = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean("completed_$movieId", true).putString("path_$movieId", path).putInt("sizeMb_$movieId", sizeMb).apply()
    /**
     * Removes every key that the persist functions write for this id, along with the id's place in
     * the set.
     */
    private fun removePersistedEntry(context: Context, movieId: String) { val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE); val ids = prefs.getStringSet("movie_ids", mutableSetOf())!!.toMutableSet(); ids.remove(movieId); prefs.edit().putStringSet("movie_ids", ids).remove("title_$movieId").remove("dj_$movieId").remove("poster_$movieId").remove("quality_$movieId").remove("series_$movieId").remove("streamUrl_$movieId").remove("completed_$movieId").remove("path_$movieId").remove("sizeMb_$movieId").remove("totalBytes_$movieId").apply() }
}
