package buzz.flicka.app.data.catalogue

import android.os.Looper.getMainLooper
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The catalogue data layer through CatalogueRepository, as the screens call it, on the Firestore stand-in. */
@RunWith(RobolectricTestRunner::class)
class CatalogueRepositoryTest {

    private lateinit var repo: CatalogueRepository

    @Before
    fun setUp() {
        FirebaseAuth.resetForTests()
        FirebaseFirestore.resetForTests()
        // The repository keeps its catalogue in its companion for the whole process; its listeners
        // stay on the one Firestore instance and see the next test's documents.
        val companion = CatalogueRepository::class.java
        for (name in listOf("cachedMovies", "cachedSeries")) field(companion, name).set(null, null)
        field(companion, "isAssetsLoaded").setBoolean(null, false)
        // Set to empty lists, not null, as their start value.
        for (name in listOf("latestFirestoreMovies", "latestFirestoreSeries", "latestFirestoreShows")) field(companion, name).set(null, emptyList<Any>())
        (field(companion, "cachedEpisodesMap").get(null) as MutableMap<*, *>).clear()
        repo = CatalogueRepository()
        // This first load sees empty collections. Documents written later reach the repository
        // through its listeners.
        runBlocking { repo.getAllMovies() }
    }

    private fun field(owner: Class<*>, name: String) = owner.getDeclaredField(name).apply { isAccessible = true }

    private fun put(collection: String, id: String, data: Map<String, Any?>) {
        runBlocking { FirebaseFirestore.getInstance().collection(collection).document(id).set(data).await() }
        // Idling the main looper runs the queued snapshot callbacks.
        shadowOf(getMainLooper()).idle()
    }

    private fun signIn(): String = runBlocking {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("viewer@example.com", "secret123").await().user!!.uid
    }

    /**
     * A DJ series in the movies collection, with two parts whose videoIds become episode ids.
     */
    private fun series(id: String) = put("movies", id, mapOf(
        "title" to "Vikings", "contentType" to "dj_series", "djName" to "DJ Afro", "poster" to "p.jpg",
        "parts" to listOf(mapOf("videoId" to "v1", "name" to "Episode 1"), mapOf("videoId" to "v2", "name" to "Episode 2"))
    ))

    @Test
    fun liveCatalogueShowsPublishedTitlesAndReadsSeriesAndParts() {
        // Only dj-3 (published false) and dj-4 (status draft) are expected to be left out; dj-2
        // has no published flag and still shows.
        put("movies", "dj-1", mapOf("title" to "Old Movie", "published" to true, "publishedAt" to Timestamp(100, 0)))
        put("movies", "dj-2", mapOf("title" to "New Movie", "publishedAt" to Timestamp(200, 0)))
        put("movies", "dj-3", mapOf("title" to "Hidden Movie", "published" to false))
        put("movies", "dj-4", mapOf("title" to "Draft Movie", "status" to "draft"))
        put("movies", "dj-5", mapOf("title" to "Avatar", "isMultiPart" to true, "parts" to listOf(
            mapOf("videoId" to "a1", "name" to "Part 1", "price" to 7), mapOf("videoId" to "a2", "name" to "Part 2"))))
        series("dj-6")
        put("shows", "show-1", mapOf("name" to "Kung Fu Saga", "djName" to "DJ Dhave"))

        runBlocking {
            // dj-2 (publishedAt 200) comes before dj-1 (100), and dj-5, which has no timestamp,
            // comes last. dj-6 is a series, so it does not appear.
            assertEquals(listOf("dj-2", "dj-1", "dj-5"), repo.getAllMovies().map { it.id })
            val avatar = repo.getMovieById("dj-5")!!
            assertTrue(avatar.isMultiPart)
            // Part 2 carries no price, yet the test expects 5 for it.
            assertEquals(listOf(7, 5), avatar.parts.map { it.priceKes })
            // Entries from the shows collection are expected before series taken from the movies
            // collection.
            assertEquals(listOf("show-1", "dj-6"), repo.getAllSeries().map { it.id })
            assertEquals(listOf("DJ Dhave", "DJ Afro"), repo.getAllSeries().map { it.djName })
            // Asked with "6" without the prefix. The ids join the series id, "_part_" and each
            // videoId, for example "dj-6_part_v1".
            assertEquals(listOf("dj-6_part_v1", "dj-6_part_v2"), repo.getDJSeriesEpisodes("6").map { it.id })
            repo.refresh()
            // After refresh the list still holds each series once.
            assertEquals(listOf("show-1", "dj-6"), repo.getAllSeries().map { it.id })
        }
    }

    @Test
    fun titleByIdWithAndWithoutDjPrefix() {
        put("movies", "dj-42", mapOf("title" to "The Raid", "djName" to "DJ Smith", "price" to 20))
        runBlocking {
            // "42" finds dj-42 through the added prefix, while "43" matches nothing and gives
            // null.
            assertEquals("The Raid", repo.getMovieById("42")?.title)
            assertEquals(20, repo.getMovieById("dj-42")?.priceKes)
            assertNull(repo.getMovieById("43"))
        }
    }

    @Test
    fun watchlistAddListRemove() {
        put("movies", "dj-7", mapOf("title" to "Rambo"))
        signIn()
        runBlocking {
            // Returns true when the title is added and false when it is removed.
            assertTrue(repo.toggleWatchlist("dj-7"))
            // Lets the watchlist snapshot reach watchlistIds before it is read.
            shadowOf(getMainLooper()).idle()
            assertEquals(setOf("dj-7"), repo.watchlistIds)
            assertEquals(listOf("Rambo"), repo.getWatchlistMovies().map { it.title })
            assertFalse(repo.toggleWatchlist("dj-7"))
            shadowOf(getMainLooper()).idle()
            assertEquals(emptyList<String>(), repo.getWatchlistMovies().map { it.id })
        }
    }

    @Test
    fun watchProgressIsSavedReadBackWithItsEpisodeAndRemovedAtTheEnd() {
        series("dj-8")
        signIn()
        runBlocking {
            // 600,000 of 3,600,000 ms is 1/6 watched, which leaves 3,000,000 ms, shown as "50m
            // left". Part v2 is the second part, so episode 2.
            repo.saveWatchProgress("dj-8", "dj_series", "dj-8_part_v2", 600_000L, 3_600_000L)
            val item = repo.getContinueWatching().single()
            assertEquals("dj-8", item.contentId)
            assertEquals(2, item.episodeNumber)
            assertEquals(1f / 6f, item.progressFraction, 0.001f)
            assertEquals("50m left", item.durationLabel)
            assertEquals(600_000L, repo.getSavedPositionMs("dj-8", "dj-8_part_v2"))

            // 3,500,000 of 3,600,000 ms leaves 100 seconds, close enough to the end that the entry
            // and its saved position are expected to be gone.
            repo.saveWatchProgress("dj-8", "dj_series", "dj-8_part_v2", 3_500_000L, 3_600_000L)
            assertEquals(emptyList<Any>(), repo.getContinueWatching())
            assertNull(repo.getSavedPositionMs("dj-8", "dj-8_part_v2"))
        }
    }
}
