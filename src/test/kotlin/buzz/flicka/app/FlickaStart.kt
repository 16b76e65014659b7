package buzz.flicka.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.firestore.FirebaseFirestore
import com.google.mlkit.common.sdkinternal.MlKitContext
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.json.JSONObject
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The README's start command (not part of the test run): launches MainActivity under Robolectric
 * with the Firestore stand-in loaded from start/sample-catalogue.json and the backend stand-in
 * started, opens the deep link or route given in -Dflicka.open, and prints the screen's text.
 */
@RunWith(RobolectricTestRunner::class)
class FlickaStart {

    /**
     * An empty rule launches no activity of its own; it attaches to the one ActivityScenario
     * starts below.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        // Only the side effect is wanted: the server starts, the system property is set, and the
        // returned URL is discarded.
        LocalBackend.url
        // Top-level keys are collection names, and each holds an object that maps document ids to
        // document bodies.
        val sample = JSONObject(javaClass.getResource("/start/sample-catalogue.json")!!.readText())
        runBlocking {
            for (collection in sample.keys()) {
                val docs = sample.getJSONObject(collection)
                for (id in docs.keys()) {
                    FirebaseFirestore.getInstance().collection(collection).document(id)
                        .set(toMap(docs.getJSONObject(id))).await()
                }
            }
        }
        val context = ApplicationProvider.getApplicationContext<Context>()
        // What ML Kit's provider in the manifest does on a device; Robolectric starts no provider
        MlKitContext.initializeIfNeeded(context)
        val open = System.getProperty("flicka.open").orEmpty()
        // A value containing "://" becomes ACTION_VIEW data, as a deep link. Any other non-blank
        // value, such as "search", goes into the target_route extra. A blank or missing property
        // opens the default start.
        val intent = when {
            open.contains("://") -> Intent(Intent.ACTION_VIEW, Uri.parse(open), context, MainActivity::class.java)
            open.isNotBlank() -> Intent(context, MainActivity::class.java).putExtra("target_route", open)
            else -> Intent(context, MainActivity::class.java)
        }
        ActivityScenario.launch<MainActivity>(intent)
        // Moves the Compose clock six seconds ahead so that time-driven UI such as the splash has
        // run its course before the screen is read.
        compose.mainClock.advanceTimeBy(6_000)
        compose.waitForIdle()
        // The unmerged tree keeps each Text node's strings separate instead of folding them into
        // parent nodes.
        val texts = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes()
            .flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
        println("=== Flicka screen ===")
        texts.filter { it.isNotBlank() }.forEach { println(it) }
        println("=== end ===")
    }

    /**
     * Recurses into nested objects, and into object elements of arrays. Strings, numbers and
     * booleans pass through unchanged.
     */
    private fun toMap(json: JSONObject): Map<String, Any?> = json.keys().asSequence().associateWith { key ->
        when (val value = json.get(key)) {
            is JSONObject -> toMap(value)
            is org.json.JSONArray -> (0 until value.length()).map { i ->
                (value.get(i) as? JSONObject)?.let { toMap(it) } ?: value.get(i)
            }
            else -> value
        }
    }
}
