/*
 * Compose text button that opens the update's fallback page in a browser and is disabled while a
 * download runs. When no app can handle the view intent, a long toast asks the user to open the
 * URL themselves.
 */
package buzz.flicka.app.core.update

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class AppUpdateBrowserButton(
    private val updateInfo: AppUpdateInfo,
    private val context: Context,
    private val isDownloading: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        // The click lambda is remembered per updateInfo and context, so recomposition reuses it;
        // isDownloading is read outside it on each recomposition.
        TextButton(
            onClick = remember(updateInfo, context) {
                {
                    // An empty or whitespace-only fallback URL is replaced with the default page.
                    val url = updateInfo.fallbackUrl.ifBlank { "https://appsite.example/get-app" }
                    try {
                        val browser = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                            // Needed because the context may not be an Activity, and starting an
                            // activity outside one requires a new task.
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
                        context.startActivity(browser)
                    } catch (e: Exception) {
                        // startActivity throws when no app handles the URL, and every exception
                        // ends here, so a failed launch shows the URL instead of crashing.
                        Toast.makeText(
                            context,
                            "Open $url in your browser",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            },
            enabled = !isDownloading.value,
            content = { Text("Open in Browser") }
        )
    }
}
