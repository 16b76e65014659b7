/*
 * Checks for app updates and installs them in one of two ways. One is Google Play's immediate
 * in-app update flow. The other is a JSON manifest whose APK is downloaded, checked against a
 * SHA-256 hash and handed to the system installer. checkUpdate turns the manifest into an
 * AppUpdateInfo. downloadAndVerifyApk uses that info to stream the APK into the cache while
 * hashing it, then installApk opens the verified file. AppUpdateDialog and
 * appUpdateDialogStartDownload run the download-then-install sequence from Compose state, showing
 * progress and offering a retry after a failure. Back presses and outside taps do not close the
 * dialog.
 */
package buzz.flicka.app.core.update

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import buzz.flicka.app.ui.theme.flickaCardBorder
import buzz.flicka.app.ui.theme.flickaSurface
import buzz.flicka.app.ui.theme.netflixRed
import buzz.flicka.app.ui.theme.textPrimary
import buzz.flicka.app.ui.theme.textSecondary
import java.io.File
import kotlinx.coroutines.launch

private const val TAG = "FlickaUpdate"
/**
 * Default manifest endpoint, used by manifestUrl only when the flicka.backend.url system property
 * is not set.
 */
private const val WORKER_MANIFEST_URL = "https://manifest-service.example/api/app/update/manifest"

/**
 * What the update manifest says, against the installed version. The manifest is JSON:
 * versionCode, versionName, apkUrl, sha256 (of the APK, hex), releaseNotes, fallbackUrl.
 */
data class AppUpdateInfo(
    val hasUpdate: Boolean,
    val latestVersionName: String,
    val latestVersionCode: Int = 0,
    val apkUrl: String = "",
    val sha256: String = "",
    val releaseNotes: String = "",
    val fallbackUrl: String = "",
)

/**
 * Holds no state of its own except the lazily built HTTP client, so any caller can use its methods
 * directly.
 */
object AppUpdateHelper {

    /**
     * Request code passed to startUpdateFlowForResult, so the activity can recognise the Play
     * update result by this value.
     */
    private const val PLAY_UPDATE_REQUEST = 7001
    /**
     * Created on the first network call and then shared by the manifest request and the APK
     * download.
     */
    private val client by lazy { OkHttpClient() }

    // The backend setting (flicka.backend.url) points the manifest at this machine.
    private fun manifestUrl(): String =
        System.getProperty("flicka.backend.url")?.let { it.trimEnd('/') + "/api/app/update/manifest" }
            ?: WORKER_MANIFEST_URL

    /**
     * Gives "?" when the package lookup throws or the package has no versionName.
     */
    fun getCurrentVersionName(context: Context): String = runCatching {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName
    }.getOrNull() ?: "?"

    /**
     * The Int versionCode is deprecated, so the warning is suppressed. Unlike
     * getCurrentVersionName, a failed lookup here is not caught and propagates out of checkUpdate.
     */
    @Suppress("DEPRECATION")
    private fun currentVersionCode(context: Context): Int =
        context.packageManager.getPackageInfo(context.packageName, 0).versionCode

    /** Reads the update manifest; a newer versionCode than the installed one is an update. */
    suspend fun checkUpdate(context: Context): AppUpdateInfo = withContext(Dispatchers.IO) {
        val body = client.newCall(Request.Builder().url(manifestUrl()).build()).execute().use { response ->
            if (!response.isSuccessful) throw IllegalStateException("Update manifest error (${response.code})")
            // A missing body becomes an empty string, which JSONObject then rejects with a
            // JSONException.
            response.body?.string().orEmpty()
        }
        val json = JSONObject(body)
        // A missing or non-numeric versionCode reads as 0, which never beats a positive installed
        // code. For example, manifest 42 against installed 41 is an update, while 42 against 42 is
        // not.
        val latestCode = json.optInt("versionCode", 0)
        // Any missing string field becomes an empty string rather than null.
        AppUpdateInfo(
            hasUpdate = latestCode > currentVersionCode(context),
            latestVersionName = json.optString("versionName", ""),
            latestVersionCode = latestCode,
            apkUrl = json.optString("apkUrl", ""),
            sha256 = json.optString("sha256", ""),
            releaseNotes = json.optString("releaseNotes", ""),
            fallbackUrl = json.optString("fallbackUrl", ""),
        )
    }

    /** Play's in-app update: an available immediate update starts Play's own flow. */
    fun checkPlayStoreUpdate(activity: Activity) {
        // The try catches failures thrown while setting up the check. Failures of the asynchronous
        // task go to the failure listener instead. Either way the failure is only logged.
        try {
            val manager = AppUpdateManagerFactory.create(activity)
            // The listener runs only when Play's update-info task completes, after this method has
            // already returned.
            manager.appUpdateInfo.addOnSuccessListener { info ->
                if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE &&
                    info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)
                ) {
                    // Starts only when an immediate update is both available and allowed. A
                    // flexible-only update is ignored, and Play then takes over the screen.
                    manager.startUpdateFlowForResult(
                        info, activity, AppUpdateOptions.defaultOptions(AppUpdateType.IMMEDIATE), PLAY_UPDATE_REQUEST
                    )
                }
            }.addOnFailureListener { e -> Log.w(TAG, "Play update check failed: ${e.message}") }
        } catch (e: Exception) {
            Log.w(TAG, "Play update check failed: ${e.message}")
        }
    }

    /**
     * Downloads the manifest's APK into the cache, reporting progress in percent, and keeps it
     * only when its SHA-256 matches the manifest's.
     */
    suspend fun downloadAndVerifyApk(
        context: Context,
        info: AppUpdateInfo,
        onProgress: (Int) -> Unit,
    ): Result<File> = withContext(Dispatchers.IO) {
        // Every failure is wrapped into a failed Result, whose message the dialog can store: an
        // HTTP error, an empty body, an I/O error or a hash mismatch.
        runCatching {
            // The return value of mkdirs is ignored, because the directory may already exist.
            val dir = File(context.cacheDir, "updates").apply { mkdirs() }
            // The file name comes from versionName, so downloading the same version again
            // overwrites the earlier file.
            val file = File(dir, "flicka-${info.latestVersionName}.apk")
            // The digest is fed the same bytes that are written, so the file never has to be read
            // back for hashing.
            val digest = MessageDigest.getInstance("SHA-256")
            client.newCall(Request.Builder().url(info.apkUrl).build()).execute().use { response ->
                if (!response.isSuccessful) throw IllegalStateException("Download failed (${response.code})")
                val body = response.body ?: throw IllegalStateException("Download failed: empty response")
                // contentLength is -1 when the server does not send a length, and then no progress
                // is reported.
                val total = body.contentLength()
                var done = 0L
                body.byteStream().use { input ->
                    file.outputStream().use { output ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            val n = input.read(buffer)
                            if (n < 0) break
                            output.write(buffer, 0, n)
                            digest.update(buffer, 0, n)
                            done += n
                            // done is a Long and is multiplied before dividing, which keeps the
                            // percentage exact. For example, 500000 of 2000000 bytes gives 25.
                            if (total > 0) onProgress((done * 100 / total).toInt())
                        }
                    }
                }
            }
            // Each byte becomes two lowercase hex digits, giving 64 characters for SHA-256.
            val actual = digest.digest().joinToString("") { "%02x".format(it) }
            // The manifest hash is trimmed and compared without regard to case. A blank manifest
            // sha256 can never match, so that download always fails.
            if (!actual.equals(info.sha256.trim(), ignoreCase = true)) {
                // Deleting the file on a mismatch keeps a rejected APK out of the cache.
                file.delete()
                throw SecurityException("The downloaded update failed verification. Please try again.")
            }
            file
        }
    }

    /** Hands a verified APK to the system installer; without one, opens the fallback page. */
    fun installApk(context: Context, file: File, info: AppUpdateInfo) {
        try {
            // getUriForFile throws when the file lies outside the paths configured for this
            // authority, and that failure lands in the catch below.
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // The read grant lets the installer open the content URI. NEW_TASK is added
                // because the context passed in may not be an Activity.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        } catch (e: Exception) {
            // Also catches ActivityNotFoundException when no app can open APKs.
            Log.w(TAG, "Installer unavailable: ${e.message}")
            // A blank fallbackUrl is replaced by the built-in download page.
            val url = info.fallbackUrl.ifBlank { "https://appsite.example/get-app" }
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}

/** The download step of the update dialog built from shared state holders (AppUpdateButton). */
internal fun appUpdateDialogStartDownload(
    scope: CoroutineScope,
    isDownloading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    downloadProgress: MutableIntState,
    context: Context,
    updateInfo: AppUpdateInfo,
    downloadedFile: MutableState<File?>,
) {
    // State is reset right away, before the coroutine starts, so the UI disables the button and
    // clears any old error immediately.
    isDownloading.value = true
    errorMessage.value = null
    downloadProgress.intValue = 0
    // The coroutine belongs to the caller's scope and is cancelled along with it.
    scope.launch {
        val result = AppUpdateHelper.downloadAndVerifyApk(context, updateInfo) { downloadProgress.intValue = it }
        // isDownloading is cleared before the outcome is handled, so both success and failure
        // re-enable the button.
        isDownloading.value = false
        result.onSuccess { file ->
            downloadedFile.value = file
            // The file is stored before installing, so a caller can reinstall it later without
            // downloading again.
            AppUpdateHelper.installApk(context, file, updateInfo)
        }.onFailure { err ->
            errorMessage.value = err.message ?: "Download failed. Please check your internet connection."
        }
    }
}

// ─── Update Dialog ─────────────────────────────────────────────────────────────

@Composable
fun AppUpdateDialog(updateInfo: AppUpdateInfo, onDismiss: () -> Unit) {
    // The context is used to look up the package, download into its cache and start the installer.
    val context = LocalContext.current
    // The scope is cancelled when the dialog leaves composition, which stops any download in
    // progress.
    val scope = rememberCoroutineScope()

    // Not dismissable: back-press and outside-tap are blocked below.

    var isDownloading by remember { mutableStateOf(false) }
    // Holds a percentage from 0 to 100, set by the progress callback from the download.
    var downloadProgress by remember { mutableIntStateOf(0) }
    // Holds the APK once it has been downloaded and verified.
    var apkDownloaded by remember { mutableStateOf<File?>(null) }
    // Non-null after a failed download; its presence alone switches the button label, the icon and
    // the error banner.
    var downloadError by remember { mutableStateOf<String?>(null) }

    // Works the same way as appUpdateDialogStartDownload but writes this dialog's own remembered
    // state.
    fun startDownload() {
        isDownloading = true
        downloadError = null
        downloadProgress = 0
        scope.launch {
            val result = AppUpdateHelper.downloadAndVerifyApk(context, updateInfo) { progress ->
                downloadProgress = progress
            }
            isDownloading = false
            result.onSuccess { file ->
                apkDownloaded = file
                AppUpdateHelper.installApk(context, file, updateInfo)
            }.onFailure { err ->
                downloadError =
                    err.message ?: "Download failed. Please check your internet connection."
            }
        }
    }

    // The confirm button starts a download when no file is held yet, and reinstalls a held file
    // without downloading again. It is disabled while a download runs.
    AlertDialog(
        onDismissRequest = { /* non-dismissable */ },
        confirmButton = {
            TextButton(
                onClick = {
                    val file = apkDownloaded
                    if (file == null) startDownload()
                    else AppUpdateHelper.installApk(context, file, updateInfo)
                },
                enabled = !isDownloading,
            ) { Text(if (downloadError != null) "Retry" else "Update") }
        },
        dismissButton = {
            if (!isDownloading) {
                // Remembered so the package lookup is not repeated on every recomposition. A null
                // versionName is shown as "?".
                val currentVersion = remember {
                    runCatching {
                        context.packageManager.getPackageInfo(context.packageName, 0).versionName
                    }.getOrNull()
                }
                Text(
                    text = "Installed v${currentVersion ?: "?"} → v${updateInfo.latestVersionName}",
                    color = textSecondary,
                    fontSize = 12.sp,
                )
            }
        },
        icon = {
            Icon(
                imageVector = when {
                    // Order decides the icon: an error beats a downloaded file, which beats the
                    // default. Because a retry clears the error, the icon goes back to Info during
                    // a retry.
                    downloadError != null -> Icons.Filled.Warning
                    apkDownloaded != null -> Icons.Filled.CheckCircle
                    else -> Icons.Filled.Info
                },
                contentDescription = null,
                tint = if (downloadError != null) netflixRed else textPrimary,
            )
        },
        title = {
            Text(
                text = "Update Required (v${updateInfo.latestVersionName})",
                color = textPrimary,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    text = "A new version of Flicka is required to continue. Older versions are no longer supported. Please update to keep watching.",
                    color = textSecondary,
                    fontSize = 13.sp,
                )
                // Worked out again only when releaseNotes changes.
                val displayNotes = remember(updateInfo.releaseNotes) {
                    val rawNotes = updateInfo.releaseNotes.trim()
                    // Notes that are blank, or contain "pricing", "catalogue" or "fixing" in any
                    // case, are replaced by a fixed list of bullets. For example, "Fixing crashes"
                    // is replaced.
                    val isGarbled = rawNotes.isBlank() ||
                        rawNotes.contains("pricing", true) ||
                        rawNotes.contains("catalogue", true) ||
                        rawNotes.contains("fixing", true)
                    if (isGarbled) {
                        "• Faster app performance and smoother streaming\n" +
                        "• Improved video playback & stability\n" +
                        "• Enhanced downloads experience"
                    } else rawNotes
                }
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(8.dp),
                    color = Color.Black.copy(alpha = 0.5f),
                    border = BorderStroke(1.dp, flickaCardBorder),
                ) {
                    Text(
                        text = displayNotes,
                        color = textSecondary,
                        fontSize = 12.sp,
                    )
                }
                // Shown only while a download runs.
                AnimatedVisibility(visible = isDownloading) {
                    // Turns the percentage into a fraction, for example 25 becomes 0.25. When the
                    // length is unknown it stays at 0.
                    LinearProgressIndicator(
                        progress = { downloadProgress / 100f },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                // Shown whenever a download has failed; startDownload clears it on retry.
                if (downloadError != null) {
                    // The banner text is fixed; the message kept in downloadError is only checked
                    // for null and is not displayed.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(6.dp))
                            .background(netflixRed.copy(alpha = 0.12f))
                            .padding(horizontal = 10.dp, vertical = 8.dp),
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                    ) {
                        Text(
                            text = "Download interrupted. Please check your connection and tap Retry.",
                            color = netflixRed,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Medium,
                        )
                    }
                }
            }
        },
        containerColor = flickaSurface,
        properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false),
    )
}
