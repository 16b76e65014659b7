/*
 * Composes the DJs list and one DJ's profile directly, over the catalogue that
 * writeLibraryCatalogue writes. It checks that selecting a DJ reports its id. It also checks that
 * the profile lists only that DJ's titles, filters them by type, and reports the chosen title's id
 * and whether it is a series.
 */
package buzz.flicka.app.ui.djs

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import buzz.flicka.app.ui.writeLibraryCatalogue
import buzz.flicka.app.withComponentActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The DJs and a DJ's profile, composed on their own: under MainActivity Compose never got idle on
 * these two screens here (their DJ pictures are remote images), so they are not launched through it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp")
class DJsScreensTest {
    private val compose = createComposeRule()

    @get:Rule
    val rules = withComponentActivity(compose)

    @Before
    fun setUp() = writeLibraryCatalogue()

    private fun waitForText(text: String) =
        compose.waitUntil(30_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun djsListOpensAProfile() {
        var djId: String? = null
        compose.setContent { DJsScreen(onDJClick = { djId = it }, onNavigate = {}) }
        waitForText("DJ Smith")
        compose.onNodeWithText("DJ Smith").performClick()
        // The click hands over the DJ's id, dj-smith.
        assertEquals("dj-smith", djId)
    }

    @Test
    fun djProfileShowsItsTitlesFiltersAndOpensDetails() {
        var opened: Pair<String, Boolean>? = null
        compose.setContent { DJProfileScreen("dj-smith", onSelectMovie = { id, s -> opened = id to s }, onBack = {}, onNavigate = {}) }
        waitForText("The Raid")
        compose.onNodeWithText("Vikings").assertExists()
        // Rambo must not appear on this DJ's profile.
        compose.onNodeWithText("Rambo").assertDoesNotExist()
        // The Series filter leaves only series, so the movie The Raid disappears.
        compose.onNodeWithText("Series").performClick()
        compose.onNodeWithText("The Raid").assertDoesNotExist()
        compose.onNodeWithText("Vikings").performClick()
        // The pair is the title's id and true, because Vikings is a series.
        assertEquals("dj-3" to true, opened)
    }
}
