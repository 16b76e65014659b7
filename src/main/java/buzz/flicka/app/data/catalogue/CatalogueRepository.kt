/*
 * Builds and serves the catalogue of DJ-narrated movies and series by merging a bundled JSON asset
 * with live Firestore collections, and stores each user's watch progress and watchlist. All
 * catalogue state lives in the companion object, so every CatalogueRepository instance reads and
 * writes the same caches and StateFlows. ensureLoaded parses the asset once under a mutex and
 * merges it with the latest Firestore snapshots. The snapshot listeners started by
 * startRealtimeSync merge again whenever a collection changes, placing Firestore items ahead of
 * bundled items that share an id. Query methods call ensureLoaded first and then filter the merged
 * caches, while episode lists come from a shared map keyed by both bare and "dj-"-prefixed ids.
 */
package buzz.flicka.app.data.catalogue

import android.content.Context
import android.content.SharedPreferences
import buzz.flicka.app.FlickaApplication
import buzz.flicka.app.data.model.AccessType
import buzz.flicka.app.data.model.DJItem
import buzz.flicka.app.data.model.DjMoviePart
import buzz.flicka.app.data.model.EpisodeItem
import buzz.flicka.app.data.model.MovieItem
import buzz.flicka.app.data.model.TrailerItem
import buzz.flicka.app.data.model.WatchProgressItem
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap

/**
 * The context defaults to the application singleton and is used here only for asset files and
 * SharedPreferences.
 */
class CatalogueRepository(
    private val context: Context = FlickaApplication.getInstance()
) {

    /**
     * Every construction calls startRealtimeSync, but its isFirestoreSyncStarted flag lets only
     * the first call attach listeners; later instances share the ones already running.
     */
    init {
        startRealtimeSync()
    }

    /**
     * These getters return the companion's flows, so a collector on any instance sees updates made
     * through any other instance or by the shared listeners.
     */
    val moviesFlow: StateFlow<List<MovieItem>> get() = Companion.moviesFlow
    val seriesFlow: StateFlow<List<MovieItem>> get() = Companion.seriesFlow
    val trailersFlow: StateFlow<List<TrailerItem>> get() = Companion.trailersFlow
    val watchlistFlow: StateFlow<Set<String>> get() = Companion.watchlistFlow

    /**
     * Clearing the loaded flag and both merged caches makes the ensureLoaded call below read the
     * asset again. The episode map and the stored Firestore snapshots are kept, and re-parsed
     * entries overwrite their keys.
     */
    suspend fun refresh() {
        withContext(Dispatchers.IO) {
            isAssetsLoaded = false
            cachedMovies = null
            cachedSeries = null
            ensureLoaded()
        }
    }

    /**
     * Parses djCatalogue.json once per load cycle and publishes the merged movie and series lists.
     * The unlocked check is a fast path. The second check inside loadMutex stops a coroutine that
     * waited on the lock from parsing again after another coroutine finished.
     */
    private suspend fun ensureLoaded() {
        withContext(Dispatchers.IO) {
            if (isAssetsLoaded && cachedMovies != null && cachedSeries != null) return@withContext
            loadMutex.withLock {
                if (isAssetsLoaded && cachedMovies != null && cachedSeries != null) return@withLock
                try {
                    // The whole asset is read into memory; a missing file or malformed JSON ends
                    // up in the catch block below.
                    val jsonString = BufferedReader(InputStreamReader(context.assets.open("djCatalogue.json"))).use { it.readText() }
                    val root = JSONObject(jsonString)
                    val movies = mutableListOf<MovieItem>()
                    val series = mutableListOf<MovieItem>()
                    val seriesArr = root.optJSONArray("series")
                    // Video ids already used by series episodes; such movies are skipped
                    val seriesVideoIds = LinkedHashSet<String>()
                    // Series are parsed before movies so that seriesVideoIds is complete when the
                    // movie loop checks it.
                    if (seriesArr != null) {
                        for (i in 0 until seriesArr.length()) {
                            val obj = seriesArr.getJSONObject(i)
                            val title = obj.optString("title", "DJ Series")
                            // The id prefers vidId, then id, then a positional fallback such as
                            // s_3 for the fourth entry. It keys the episode map and becomes the
                            // series id.
                            val vidId = obj.optString("vidId", obj.optString("id", "s_$i"))
                            val image = obj.optString("image", "")
                            val synopsis = obj.optString("synopsis", "Multi-part translated series.")
                            // A blank djName falls through to video_dj and then to title matching
                            // in detectDJ. The result may stay null, which later makes isDJ false.
                            val djNameVal = obj.optString("djName", "").ifBlank { obj.optString("video_dj", "").ifBlank { null } }
                                ?: detectDJ(title)
                            // Entries whose lowered title contains this phrase are dropped before
                            // any episode is parsed or cached.
                            if (title.lowercase().contains("how to get offers in our app")) continue

                            val seasonsArr = obj.optJSONArray("seasons")
                            val episodes = mutableListOf<EpisodeItem>()
                            val episodeVideoIds = mutableListOf<String>()
                            var episodeCount = 0
                            // A series with no seasons keeps an empty episode list and an episode
                            // count of zero.
                            if (seasonsArr != null && seasonsArr.length() > 0) {
                                for (seasonIdx in 0 until seasonsArr.length()) {
                                    val seasonObj = seasonsArr.getJSONObject(seasonIdx)
                                    // A missing season or episode number falls back to its 1-based
                                    // position, so the third season object without season_number
                                    // becomes season 3.
                                    val seasonNumber = seasonObj.optInt("season_number", seasonIdx + 1)
                                    val seasonName = seasonObj.optString("name", "Season $seasonNumber")
                                    val episodesArr = seasonObj.optJSONArray("episodes")
                                    val epLen = episodesArr?.length() ?: 0
                                    for (epIdx in 0 until epLen) {
                                        val epObj = episodesArr!!.getJSONObject(epIdx)
                                        val episodeNumber = epObj.optInt("episode_number", epIdx + 1)
                                        val videoId = epObj.optString("videoId", "").ifBlank { null }
                                        // The count includes episodes that have no videoId, but
                                        // only episodes with a videoId can later block a duplicate
                                        // movie.
                                        episodeCount++
                                        if (videoId != null) episodeVideoIds.add(videoId)
                                        val runtimeMin = epObj.optInt("runtime", 0)
                                        // Runtime in minutes wins over the duration string. For
                                        // example, 95 gives "1h 35m" and 45 gives "45m". A zero or
                                        // missing runtime uses duration instead, or null if
                                        // duration is blank.
                                        val runtimeStr = if (runtimeMin > 0) {
                                            if (runtimeMin >= 60) "${runtimeMin / 60}h ${runtimeMin % 60}m" else "${runtimeMin}m"
                                        } else {
                                            epObj.optString("duration", "").ifBlank { null }
                                        }
                                        // Episode ids join the series id, season and episode
                                        // number, so series 123, season 2, episode 5 becomes
                                        // 123_ep_2_5. Every episode gets a flat price of 10.
                                        episodes.add(
                                            EpisodeItem(
                                                id = "${vidId}_ep_${seasonNumber}_$episodeNumber",
                                                episodeNumber = episodeNumber,
                                                title = epObj.optString("name", "Episode $episodeNumber"),
                                                overview = epObj.optString("overview", "Episode $episodeNumber narrated by ${djNameVal ?: "Kenyan DJ"}."),
                                                stillPath = epObj.optString("still_path", image).ifBlank { image },
                                                duration = runtimeStr,
                                                videoId = videoId,
                                                streamUrl = resolveMediaUrl(epObj.optString("streamUrl", "")),
                                                downloadUrl = resolveMediaUrl(epObj.optString("downloadUrl", "")),
                                                priceKes = 10,
                                                seasonNumber = seasonNumber,
                                                seasonName = seasonName
                                            )
                                        )
                                    }
                                }
                            }
                            // Episodes are cached under both the bare and the dj- prefixed id.
                            // This happens even for series that the listing check below rejects,
                            // so getDJSeriesEpisodes can still return their episodes.
                            cachedEpisodesMap[vidId] = episodes
                            cachedEpisodesMap["dj-$vidId"] = episodes

                            // Short series are only listed when they are on the official list
                            val numericId = vidId.toLongOrNull() ?: 0L
                            // A series is listed when it has four or more episodes or when its
                            // numeric id is in OFFICIAL_DJ_SERIES_IDS. A non-numeric id such as
                            // s_3 becomes 0L. Only listed series add their episode video ids to
                            // seriesVideoIds.
                            if (episodeCount >= 4 || OFFICIAL_DJ_SERIES_IDS.contains(numericId)) {
                                seriesVideoIds.addAll(episodeVideoIds)
                                // The rating cycles with the entry position: entry 13 gives 3 *
                                // 0.1 + 8.7, about 9.0. The price is ten per episode, so 6
                                // episodes cost 60, and a series with zero episodes costs 50.
                                series.add(MovieItem(
                                    id = vidId,
                                    title = cleanTitle(title),
                                    overview = synopsis,
                                    posterPath = image,
                                    backdropPath = image,
                                    voteAverage = i % 10 * 0.1 + 8.7,
                                    duration = "$episodeCount Episodes",
                                    accessType = AccessType.DJ_SERIES,
                                    priceKes = if (episodeCount > 0) episodeCount * 10 else 50,
                                    isDJ = djNameVal != null,
                                    djName = djNameVal,
                                    djId = djToId(djNameVal),
                                    videoId = vidId,
                                    vidId = vidId,
                                    isSeries = true,
                                    totalParts = episodeCount,
                                    releaseDate = "2024",
                                    quality = "1080p"
                                ))
                            }
                        }
                    }

                    val moviesArr = root.optJSONArray("movies")
                    if (moviesArr != null) {
                        for (i in 0 until moviesArr.length()) {
                            val obj = moviesArr.getJSONObject(i)
                            val title = obj.optString("title", "DJ Movie")
                            val videoId = obj.optString("videoId", "").ifBlank { null }
                            val vidId = obj.optString("vidId", "").ifBlank { null }
                            // The id takes videoId first, then vidId, then a positional m_
                            // fallback; the fallback is used when both are blank.
                            val movieId = videoId ?: vidId ?: "m_$i"
                            // A movie whose videoId already plays as an episode of a listed series
                            // is skipped, so the same video is not offered twice.
                            if (videoId != null && seriesVideoIds.contains(videoId)) continue

                            val image = obj.optString("image", "")
                            var synopsis = obj.optString("synopsis", "Kenyan street translation with dynamic audio narration.")
                            // A missing price defaults to 10.
                            val price = obj.optInt("price", 10)
                            val streamUrl = resolveMediaUrl(obj.optString("streamUrl", ""))
                            val downloadUrl = resolveMediaUrl(obj.optString("downloadUrl", ""))
                            // The offers phrase is checked in both the title and the synopsis,
                            // before the movie or its parts are cached.
                            if (title.lowercase().contains("how to get offers in our app")) continue
                            if (synopsis.lowercase().contains("how to get offers in our app")) continue

                            val djNameVal = obj.optString("djName", "").ifBlank { obj.optString("video_dj", "").ifBlank { null } }
                                ?: detectDJ(title)

                            val partsArr = obj.optJSONArray("parts")
                            val parts = mutableListOf<DjMoviePart>()
                            if (partsArr != null) {
                                for (p in 0 until partsArr.length()) {
                                    val partObj = partsArr.getJSONObject(p)
                                    // A part's price is read from price, then priceKes, then
                                    // defaults to 5. Its videoUrl is kept only when the key is
                                    // present and not JSON null.
                                    parts.add(
                                        DjMoviePart(
                                            videoId = partObj.optString("videoId", ""),
                                            name = partObj.optString("name", "Part ${p + 1}"),
                                            priceKes = partObj.optInt("price", partObj.optInt("priceKes", 5)),
                                            streamUrl = resolveMediaUrl(partObj.optString("streamUrl", "")),
                                            downloadUrl = resolveMediaUrl(partObj.optString("downloadUrl", "")),
                                            videoUrl = if (partObj.has("videoUrl") && !partObj.isNull("videoUrl")) partObj.getString("videoUrl") else null
                                        )
                                    )
                                }
                            }
                            // A movie with more than one part counts as multi-part even when the
                            // isMultiPart flag is absent or false; a movie with a single part
                            // needs the flag set.
                            val isMultiPart = obj.optBoolean("isMultiPart", false) || parts.size > 1

                            // Parts are stored as season-1 pseudo-episodes so that
                            // getDJSeriesEpisodes returns them like a series' episodes. For movie
                            // m1 and part video v9, the episode id reads m1_part_v9.
                            if (parts.isNotEmpty()) {
                                val pseudoEps = parts.mapIndexed { idx, p ->
                                    EpisodeItem(
                                        id = "${movieId}_part_${p.videoId}",
                                        episodeNumber = idx + 1,
                                        title = p.name,
                                        overview = "${cleanTitle(title)} - ${p.name}",
                                        stillPath = image,
                                        videoId = p.videoId,
                                        streamUrl = p.streamUrl,
                                        downloadUrl = p.downloadUrl,
                                        priceKes = p.priceKes,
                                        seasonNumber = 1,
                                        seasonName = "Parts"
                                    )
                                }
                                cachedEpisodesMap[movieId] = pseudoEps
                                cachedEpisodesMap["dj-$movieId"] = pseudoEps
                            }

                            val cleanedTitle = cleanTitle(title)
                            // A synopsis of five characters or fewer, such as an empty string or a
                            // short placeholder, is replaced by generated text that names the DJ.
                            if (synopsis.length <= 5) {
                                synopsis = "${djNameVal ?: "Kenyan DJ"} translated blockbuster. Ad-free, high quality street audio."
                            }
                            // A single movie gets a runtime derived from its position: entry 50
                            // gives 50 % 45 + 30 = 35, so "1h 35m". Every third entry (0, 3, 6 and
                            // so on) is tagged 1080p and the rest 720p. videoId and vidId each
                            // fall back to the other.
                            movies.add(MovieItem(
                                id = movieId,
                                title = cleanedTitle,
                                overview = synopsis,
                                posterPath = image,
                                backdropPath = image,
                                voteAverage = i % 15 * 0.1 + 8.4,
                                duration = if (isMultiPart) "${parts.size} Parts" else "1h ${i % 45 + 30}m",
                                accessType = AccessType.DJ_MOVIE,
                                priceKes = price,
                                isDJ = djNameVal != null,
                                djName = djNameVal,
                                djId = djToId(djNameVal),
                                videoId = videoId ?: vidId,
                                vidId = vidId ?: videoId,
                                streamUrl = streamUrl,
                                downloadUrl = downloadUrl,
                                isSeries = false,
                                totalParts = if (isMultiPart) parts.size else 1,
                                releaseDate = "2024",
                                quality = if (i % 3 == 0) "1080p" else "720p",
                                isMultiPart = isMultiPart,
                                parts = parts
                            ))
                        }
                    }

                    // The bundled lists are kept apart from the merged caches so that each later
                    // Firestore snapshot can merge against them. isAssetsLoaded is set before the
                    // merge, so from now on the listener callbacks do their own merging.
                    staticMovies = movies
                    staticSeries = series
                    isAssetsLoaded = true

                    // Firestore items win over bundled items with the same id
                    val fsMovieIds = latestFirestoreMovies.map { it.id }.toSet()
                    // Firestore movies come first in the merged list. With Firestore ids f1 and
                    // bundled ids f1 and b2, the result is Firestore f1 followed by bundled b2.
                    val mergedMovies = latestFirestoreMovies + staticMovies.filterNot { it.id in fsMovieIds }
                    cachedMovies = mergedMovies
                    _moviesFlow.value = mergedMovies

                    val fsSeriesIds = latestFirestoreSeries.map { it.id }.toSet()
                    // Series are merged the same way, and then withShows places the
                    // shows-collection entries ahead of both.
                    val mergedSeries = withShows(latestFirestoreSeries + staticSeries.filterNot { it.id in fsSeriesIds })
                    cachedSeries = mergedSeries
                    _seriesFlow.value = mergedSeries

                    startRealtimeSync()
                } catch (e: Exception) {
                    e.printStackTrace()
                    // If parsing fails before isAssetsLoaded is set, the caches fall back to
                    // whatever Firestore has delivered so far, while the flows keep their previous
                    // values.
                    if (!isAssetsLoaded) {
                        cachedMovies = latestFirestoreMovies
                        cachedSeries = withShows(latestFirestoreSeries)
                    }
                }
            }
        }
    }

    /**
     * Attaches the two Firestore snapshot listeners once per process. The flag is set before the
     * try block, so if attaching throws, it is not attempted again.
     */
    private fun startRealtimeSync() {
        if (isFirestoreSyncStarted) return
        isFirestoreSyncStarted = true

        try {
            val db = FirebaseFirestore.getInstance()
            // Each movies snapshot is parsed into a fresh list. An error or a null snapshot
            // returns early and leaves every cache unchanged.
            db.collection("movies").addSnapshotListener { snapshot, e ->
                if (e != null || snapshot == null) return@addSnapshotListener
                val list = mutableListOf<MovieItem>()
                for (doc in snapshot.documents) {
                    val data = doc.data ?: continue
                    // Only an explicit published value of false or a draft status hides a
                    // document; documents that lack these fields are shown.
                    if (data["published"] == false || data["status"] == "draft") continue

                    val title = data["title"] as? String ?: "DJ Movie"
                    var streamUrl = data["streamUrl"] as? String
                        ?: data["videoUrl"] as? String
                        ?: ""
                    var downloadUrl = data["downloadUrl"] as? String
                        ?: streamUrl
                    val id = doc.id
                    // The bare id removes every occurrence of dj-, so dj-42 becomes 42. It is used
                    // to build the fallback stream address and the extra episode-map keys.
                    val vidIdStr = id.replace("dj-", "")

                    // A blank stream URL falls back to a download endpoint built from the bare id.
                    // A blank download URL then copies the resolved stream URL.
                    streamUrl = if (streamUrl.isNotBlank()) resolveMediaUrl(streamUrl)
                         else "https://video-source.example/api/v1/videos/download_video/$vidIdStr/"
                    downloadUrl = if (downloadUrl.isNotBlank()) resolveMediaUrl(downloadUrl)
                         else streamUrl

                    val posterPath = extractPosterFromData(data)
                    val backdropPath = extractBackdropFromData(data, posterPath)
                    val djNameVal = (data["djName"] as? String)?.ifBlank { null }
                        ?: (data["video_dj"] as? String)?.ifBlank { null }
                        ?: detectDJ(title)
                    // Firestore numbers can arrive as Long or Double, so the price is read through
                    // Number and truncated: 12.9 becomes 12.
                    val priceKesVal = (data["price"] as? Number)?.toInt() ?: 10

                    val isSeriesDetected = isSeriesDocument(data, title)

                    // publishedAt can arrive as a Timestamp or as a map that holds seconds. Any
                    // other value leaves it null, which sorts the item last below.
                    val publishedAtSeconds: Long? = when (val pa = data["publishedAt"]) {
                        is Timestamp -> pa.seconds
                        is Map<*, *> -> (pa["seconds"] as? Number)?.toLong()
                        else -> null
                    }

                    // Parse parts (multi-part movies)
                    val parsedParts = (data["parts"] as? List<*>)?.mapNotNull { entry ->
                        val p = entry as? Map<*, *> ?: return@mapNotNull null
                        // A part's stream falls back to videoUrl, and its download falls back to
                        // the stream. List entries that are not maps are dropped.
                        val partStream = p["streamUrl"] as? String ?: p["videoUrl"] as? String
                        val partDownload = p["downloadUrl"] as? String ?: partStream
                        DjMoviePart(
                            videoId = p["videoId"]?.toString() ?: "",
                            name = p["name"]?.toString() ?: "Part",
                            priceKes = (p["price"] as? Number)?.toInt() ?: 5,
                            streamUrl = partStream?.let { resolveMediaUrl(it) },
                            downloadUrl = partDownload?.let { resolveMediaUrl(it) },
                            videoUrl = p["videoUrl"] as? String
                        )
                    } ?: emptyList()
                    val parsedIsMultiPart = (data["isMultiPart"] as? Boolean) == true || parsedParts.size > 1

                    // Expose parts as pseudo-episodes in the episode cache
                    if (parsedParts.isNotEmpty()) {
                        val pseudoEps = parsedParts.mapIndexed { idx, p ->
                            EpisodeItem(
                                id = "${doc.id}_part_${p.videoId}",
                                episodeNumber = idx + 1,
                                title = p.name,
                                overview = "${cleanTitle(title)} - ${p.name}",
                                stillPath = posterPath,
                                videoId = p.videoId,
                                streamUrl = p.streamUrl,
                                downloadUrl = p.downloadUrl,
                                priceKes = p.priceKes,
                                seasonNumber = 1,
                                seasonName = "Parts"
                            )
                        }
                        // Pseudo-episodes are stored under the document id, the bare id and the
                        // dj- form, so a lookup with any of these ids succeeds.
                        cachedEpisodesMap[doc.id] = pseudoEps
                        cachedEpisodesMap[vidIdStr] = pseudoEps
                        cachedEpisodesMap["dj-$vidIdStr"] = pseudoEps
                    }

                    // overview wins over synopsis; only when both are missing is a text generated
                    // from the DJ name.
                    val cleanSynopsis = data["overview"] as? String
                        ?: data["synopsis"] as? String
                        ?: "${djNameVal ?: "Kenyan DJ"} blockbuster"
                    val runtimeStr = data["duration"] as? String ?: "1h 45m"
                    val finalType = if (isSeriesDetected) AccessType.DJ_SERIES else AccessType.DJ_MOVIE
                    // The number of parts wins over totalParts, and totalParts defaults to 1.
                    val finalEpCount = if (parsedParts.isNotEmpty()) parsedParts.size else ((data["totalParts"] as? Number)?.toInt() ?: 1)

                    // Every Firestore movie gets a fixed rating of 9.2 and 1080p quality.
                    // withDocumentFields then adds genres, year, cast and the other descriptive
                    // fields from the document.
                    list.add(MovieItem(
                        id = doc.id,
                        title = cleanTitle(title),
                        overview = cleanSynopsis,
                        posterPath = posterPath,
                        backdropPath = backdropPath,
                        voteAverage = 9.2,
                        duration = runtimeStr,
                        accessType = finalType,
                        priceKes = priceKesVal,
                        isDJ = djNameVal != null,
                        djName = djNameVal,
                        djId = djToId(djNameVal),
                        videoId = vidIdStr,
                        vidId = data["vidId"] as? String ?: vidIdStr,
                        streamUrl = streamUrl,
                        downloadUrl = downloadUrl,
                        isSeries = isSeriesDetected,
                        totalParts = finalEpCount,
                        releaseDate = data["year"] as? String ?: "2026",
                        quality = "1080p",
                        subtitles = listOf("English"),
                        parts = parsedParts,
                        isMultiPart = parsedIsMultiPart,
                        publishedAtSeconds = publishedAtSeconds
                    ).withDocumentFields(data))
                }

                // A snapshot that yields no items keeps the previous Firestore lists and caches.
                if (list.isNotEmpty()) {
                    // Keep Firestore movies separate from staticMovies so they can be
                    // re-merged once the bundled catalogue has loaded.
                    val fsMovies = list.filter { !it.isSeries }.sortedByDescending { it.publishedAtSeconds ?: 0L }
                    latestFirestoreMovies = fsMovies
                    // Before the asset has loaded, the snapshot is only stored; ensureLoaded
                    // merges it later.
                    if (isAssetsLoaded) {
                        val fsIds = fsMovies.map { it.id }.toSet()
                        val merged = fsMovies + staticMovies.filterNot { it.id in fsIds }
                        cachedMovies = merged
                        _moviesFlow.value = merged
                    }
                    val fsSeries = list.filter { it.isSeries }
                    // A snapshot that contains no series keeps the previous latestFirestoreSeries.
                    if (fsSeries.isNotEmpty()) {
                        latestFirestoreSeries = fsSeries
                        if (isAssetsLoaded) {
                            val fsIds = fsSeries.map { it.id }.toSet()
                            // Series merges go through withShows so that shows-collection entries
                            // stay ahead.
                            val merged = withShows(fsSeries + staticSeries.filterNot { it.id in fsIds })
                            cachedSeries = merged
                            _seriesFlow.value = merged
                        }
                    }
                }
            }

            // Listener for DJ Series stored in the "shows" collection
            db.collection("shows").addSnapshotListener { snapshot, e ->
                if (e != null || snapshot == null) return@addSnapshotListener
                // Shows documents become series with fixed defaults: five episodes, price 10 and
                // rating 8.9. The title falls back from title to name.
                val seriesList = mutableListOf<MovieItem>()
                for (doc in snapshot.documents) {
                    val data = doc.data ?: continue
                    val title = data["title"] as? String ?: data["name"] as? String ?: "DJ Series"
                    val posterPath = extractPosterFromData(data)
                    val backdropPath = extractBackdropFromData(data, posterPath)
                    val djNameVal = (data["djName"] as? String)?.ifBlank { null }
                        ?: (data["video_dj"] as? String)?.ifBlank { null }
                        ?: detectDJ(title)

                    // Missing URLs become empty strings; no fallback endpoint is built for shows.
                    val stream = data["streamUrl"] as? String ?: ""
                    val download = data["downloadUrl"] as? String ?: ""

                    seriesList.add(MovieItem(
                        id = doc.id,
                        title = cleanTitle(title),
                        overview = data["overview"] as? String ?: "${djNameVal ?: "Kenyan DJ"} translated series",
                        posterPath = posterPath,
                        backdropPath = backdropPath,
                        voteAverage = 8.9,
                        duration = "5 Episodes",
                        accessType = AccessType.DJ_SERIES,
                        priceKes = 10,
                        isDJ = djNameVal != null,
                        djName = djNameVal,
                        djId = djToId(djNameVal),
                        isSeries = true,
                        totalParts = 5,
                        releaseDate = "2024",
                        quality = "1080p",
                        streamUrl = resolveMediaUrl(stream),
                        downloadUrl = resolveMediaUrl(download)
                    ).withDocumentFields(data))
                }
                // This merges into whatever cachedSeries holds now, and is kept in
                // latestFirestoreShows, which every rebuild of cachedSeries merges in again.
                if (seriesList.isNotEmpty()) {
                    latestFirestoreShows = seriesList
                    val freshIds = seriesList.map { it.id }.toSet()
                    // Before the asset has loaded, cachedSeries may be null, so the shows alone
                    // form the series list and flow until ensureLoaded merges the rest.
                    val existing = cachedSeries ?: emptyList()
                    val merged = seriesList + existing.filterNot { it.id in freshIds }
                    cachedSeries = merged
                    _seriesFlow.value = merged
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * A document is a series when contentType, or type if contentType is absent, contains "series"
     * or equals "show", or when isDJSeries is true, and the title does not end in a part number.
     * For example, type "TV Series" with the title "Heist - Part 2" is treated as a movie. An
     * empty contentType string still prevents the fallback to type.
     */
    private fun isSeriesDocument(data: Map<String, Any?>, title: String): Boolean {
        val contentTypeStr = (data["contentType"] as? String)?.lowercase()?.trim()
            ?: (data["type"] as? String)?.lowercase()?.trim() ?: ""

        // Titles ending in "Part N" are parts of a movie, never a series
        val lowerTitle = title.lowercase().trim()
        val multiPartOnly = Regex("""-\s*part\s*\d+$|part\s*\d+$""").containsMatchIn(lowerTitle)

        return (contentTypeStr.contains("series") || contentTypeStr == "show" || data["isDJSeries"] == true) && !multiPartOnly
    }

    /**
     * Maps a title to a DJ display name by substring, checked from top to bottom, so a title
     * holding two keywords gets the first match in this order. The matches are plain substrings,
     * so "starship" matches the star keyword.
     */
    private fun detectDJ(title: String): String? {
        val t = title.lowercase()
        return when {
            t.contains("afro") -> "DJ Afro"
            t.contains("smith") -> "DJ Smith"
            t.contains("migo") -> "DJ Migo"
            t.contains("lenny") -> "DJ Lenny"
            t.contains("bismuth") -> "DJ Bismuth"
            t.contains("dhave") || t.contains("bhave") -> "DJ Dhave"
            t.contains("star") -> "DJ Star"
            t.contains("sky") -> "DJ Sky"
            t.contains("fly") -> "DJ Fly"
            t.contains("jemedy") || t.contains("remedy") -> "DJ Jemedy"
            else -> null
        }
    }

    /**
     * Lowercases a name and replaces its spaces with hyphens, so "DJ Some Name" becomes
     * "dj-some-name"; null stays null.
     */
    private fun djToId(name: String?): String? {
        return name?.lowercase()?.replace(" ", "-")
    }

    /**
     * Removes a leading dj-plus-one-word prefix, turns underscores into spaces, then capitalizes
     * each space-separated word. For example, "dj xyz the_dark KNIGHT" becomes "The Dark Knight".
     */
    private fun cleanTitle(title: String): String {
        // Strip common DJ name prefixes (e.g. "DJ Smith Avatar")
        val t = title.replace(Regex("(?i)^(dj\\s+[a-z]+\\s+)"), "")
            .replace("_", " ")
        return t.trim().split(" ").joinToString(" ") { it.lowercase().replaceFirstChar { c -> if (c.isLowerCase()) c.titlecase() else c.toString() } }
    }

    /**
     * Movies come before series, and up to five items with a non-blank backdrop are taken. If none
     * qualify, a single hard-coded item is returned.
     */
    suspend fun getHeroMovies(): List<MovieItem> {
        ensureLoaded()
        val allItems = (cachedMovies ?: emptyList()) + (cachedSeries ?: emptyList())
        // Only items with a real backdrop
        val cleanHero = allItems.filter { !it.backdropPath.isNullOrBlank() }
        return if (cleanHero.isNotEmpty()) {
            cleanHero.take(5)
        } else {
            getFallbackHero()
        }
    }

    /**
     * Trending is the first 20 merged movies and latest is the next 20 (positions 21 to 40). Both
     * therefore depend on merge order: Firestore movies newest first, then bundled ones.
     */
    suspend fun getTrendingDJMovies() = ensureLoaded().let { cachedMovies?.take(20) ?: emptyList() }
    suspend fun getLatestDJMovies() = ensureLoaded().let { cachedMovies?.drop(20)?.take(20) ?: emptyList() }
    suspend fun getPopularDJSeries() = ensureLoaded().let { cachedSeries?.take(20) ?: emptyList() }
    /**
     * These two rows filter on exact DJ display names, so items whose djName is spelled
     * differently or is null are left out.
     */
    suspend fun getActionMovies() = ensureLoaded().let { cachedMovies?.filter { it.djName == "DJ Smith" || it.djName == "DJ Afro" }?.take(20) ?: emptyList() }
    suspend fun getComedyMovies() = ensureLoaded().let { cachedMovies?.filter { it.djName == "DJ Migo" || it.djName == "DJ Jemedy" }?.take(20) ?: emptyList() }
    suspend fun getTopDJs(): List<DJItem> = DJS

    /**
     * Matches on djId, the hyphenated form produced by djToId, across both movies and series.
     */
    suspend fun getMoviesByDJ(djId: String): List<MovieItem> {
        ensureLoaded()
        val all = (cachedMovies ?: emptyList()) + (cachedSeries ?: emptyList())
        return all.filter { it.djId == djId }
    }

    suspend fun getAllMovies() = ensureLoaded().let { cachedMovies ?: emptyList() }
    suspend fun getAllSeries() = ensureLoaded().let { cachedSeries ?: emptyList() }

    /** Trending movies for "all djs"; a category naming a DJ ("dj afro") gives that DJ's titles. */
    suspend fun getRecommendedMovies(category: String, uid: String?): Result<List<MovieItem>> = runCatching {
        // A category such as "dj x" becomes "dj-x". runCatching returns any exception from loading
        // or lookup as a failed Result instead of throwing it.
        if (category.startsWith("all")) getTrendingDJMovies() else getMoviesByDJ(djToId(category).orEmpty())
    }

    /**
     * Joins the user's watch_progress documents with the merged catalogue; documents whose content
     * is not in the caches are dropped.
     */
    suspend fun getContinueWatching(): List<WatchProgressItem> {
        val user = FirebaseAuth.getInstance().currentUser ?: return emptyList()
        ensureLoaded()
        val allItems = (cachedMovies ?: emptyList()) + (cachedSeries ?: emptyList())
        val contentById = allItems.associateBy { it.id }
        return try {
            val snap = FirebaseFirestore.getInstance()
                .collection("watch_progress")
                .whereEqualTo("userId", user.uid)
                .get()
                .await()
            // Documents are ordered by saved position in seconds, largest first, not by update
            // time.
            snap.documents.sortedByDescending { it.getLong("position") }.mapNotNull { doc ->
                val contentId = doc.getString("contentId") ?: return@mapNotNull null
                val base = contentById[contentId] ?: return@mapNotNull null
                val position = doc.getLong("position") ?: return@mapNotNull null
                val duration = doc.getLong("duration") ?: return@mapNotNull null
                // Only partly watched items remain: a zero position, a zero duration, or a
                // position at or past the end is skipped.
                if (position <= 0 || duration <= 0 || position >= duration) return@mapNotNull null
                // Remaining minutes round down with a floor of one. A duration of 3600 s at
                // position 1500 s gives "35m left"; at 3590 s it gives "1m left".
                val remaining = ((duration - position) / 60).coerceAtLeast(1)
                // The episode number comes from the cached episode list for this content, matched
                // by episodeId, and stays null when no episode matches.
                WatchProgressItem(
                    contentId = contentId,
                    title = doc.getString("title")?.ifBlank { null } ?: base.title,
                    poster = doc.getString("posterPath") ?: base.posterPath,
                    progressFraction = (position.toFloat() / duration.toFloat()).coerceIn(0f, 1f),
                    isSeries = doc.getString("contentType")?.contains("series", true) ?: base.isSeries,
                    episodeNumber = doc.getString("episodeId")?.let { epId -> getDJSeriesEpisodes(contentId).firstOrNull { it.id == epId }?.episodeNumber },
                    durationLabel = "${remaining}m left"
                )
            }
        } catch (e: Exception) {
            // Any query failure yields an empty row.
            emptyList()
        }
    }

    /**
     * Progress is stored in whole seconds, in one document per user and episode, or per user and
     * movie id when there is no episode.
     */
    suspend fun saveWatchProgress(contentId: String, contentType: String, episodeId: String?, positionMs: Long, durationMs: Long) {
        val user = FirebaseAuth.getInstance().currentUser ?: return
        // Milliseconds are floored to seconds, so 999 ms becomes 0 and the call returns without
        // writing.
        val position = positionMs.coerceAtLeast(0L) / 1000L
        val duration = durationMs.coerceAtLeast(0L) / 1000L
        if (duration <= 0L || position <= 0L) return

        // Only a leading dj- is removed, ignoring case, so dj-42 and 42 map to the same document:
        // for uid u1 and no episode, that is u1_42.
        val movieId = contentId.replace(Regex("^dj-", RegexOption.IGNORE_CASE), "")
        val docRef = FirebaseFirestore.getInstance()
            .collection("watch_progress")
            .document("${user.uid}_${episodeId ?: movieId}")

        try {
            // At 95 % or more the record is deleted. For a 600 s duration the cutoff is 570 s, so
            // a position of 575 removes it.
            if (position >= (duration * 0.95).toLong()) {
                docRef.delete().await()
            } else {
                // getMovieById may fall back to a Firestore read. When it returns null, the stored
                // title and poster are null.
                val meta = getMovieById(contentId)
                docRef.set(mapOf(
                    "userId" to user.uid,
                    "contentId" to contentId,
                    "contentType" to contentType,
                    "episodeId" to episodeId,
                    "position" to position,
                    "duration" to duration,
                    "progress" to ((position.toDouble()/duration.toDouble())*100).toInt().coerceIn(0, 100),
                    "title" to meta?.title,
                    "posterPath" to meta?.posterPath,
                    "updatedAt" to FieldValue.serverTimestamp()
                )).await()
            }
        } catch (e: Exception) {
        }
    }

    /** Returns the most recent persisted playback position for a (contentId, episodeId) pair as
     *  milliseconds, or null if there is no in-progress record OR the user has already finished
     *  watching (>95 % complete). */
    suspend fun getSavedPositionMs(contentId: String, episodeId: String?): Long? {
        // Builds the same document id as saveWatchProgress, so both methods must keep the same
        // uid, episode and dj- stripping rules.
        val user = FirebaseAuth.getInstance().currentUser ?: return null
        return try {
            val movieId = contentId.replace(Regex("^dj-", RegexOption.IGNORE_CASE), "")
            val snap = FirebaseFirestore.getInstance()
                .collection("watch_progress")
                .document("${user.uid}_${episodeId ?: movieId}")
                .get()
                .await()
            val position = snap.getLong("position") ?: return null
            val duration = snap.getLong("duration") ?: return null
            // A position of 120 s is returned as 120000 ms. The same 95 % cutoff used when saving
            // treats nearly finished items as having no saved position.
            if (position <= 0 || duration <= 0 || position >= (duration * 0.95).toLong()) null
            else position * 1000L
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Looks up an item by several id spellings in the caches and reads Firestore only when none of
     * them match.
     */
    suspend fun getMovieById(id: String, isSeries: Boolean? = null): MovieItem? {
        ensureLoaded()
        val idWithoutDjPrefix = id.trim().removePrefix("dj-")

        // Search cachedSeries first by default so DJ Series aren't shadowed by identical IDs in cachedMovies.
        val pools: List<MovieItem> = when (isSeries) {
            // isSeries only decides which pool is searched first; both pools are always searched.
            true -> (cachedSeries ?: emptyList()) + (cachedMovies ?: emptyList())
            false -> (cachedMovies ?: emptyList()) + (cachedSeries ?: emptyList())
            null -> (cachedSeries ?: emptyList()) + (cachedMovies ?: emptyList())
        }

        // 1. Exact id match inside the merged cache
        pools.firstOrNull { it.id == id || it.id == "dj-$idWithoutDjPrefix" || it.id == idWithoutDjPrefix }?.let { return it }

        // 2. videoId / vidId match inside the merged cache
        pools.firstOrNull {
            // videoId and vidId are compared both bare and with a dj- prefix, so a caller passing
            // dj-42 finds an item whose videoId is 42.
            it.videoId == id ||
            it.videoId == idWithoutDjPrefix ||
            (it.videoId != null && "dj-${it.videoId}" == id) ||
            it.vidId == id ||
            it.vidId == idWithoutDjPrefix ||
            (it.vidId != null && "dj-${it.vidId}" == id)
        }?.let { return it }

        // 3. Last-resort Firestore fetch — only runs when the doc genuinely isn't in the cache.
        return try {
            // The dj- form is tried first, then the id exactly as given, so a call with 42 reads
            // dj-42 and then 42.
            val firestoreDocRef = FirebaseFirestore.getInstance().collection("movies").document("dj-$idWithoutDjPrefix")
            var possibleDoc = firestoreDocRef.get().await()
            if (!possibleDoc.exists()) {
                val bareDocRef = FirebaseFirestore.getInstance().collection("movies").document(id)
                possibleDoc = bareDocRef.get().await()
            }

            if (possibleDoc != null && possibleDoc.exists()) {
                // A document that exists but has no data returns null.
                val data = possibleDoc.data ?: return null
                val title = data["title"] as? String ?: "DJ Movie"
                var streamUrl = data["streamUrl"] as? String ?: data["videoUrl"] as? String ?: ""
                var downloadUrl = data["downloadUrl"] as? String ?: streamUrl
                streamUrl = if (streamUrl.isNotBlank()) resolveMediaUrl(streamUrl)
                    else "https://video-source.example/api/v1/videos/download_video/$idWithoutDjPrefix/"
                downloadUrl = if (downloadUrl.isNotBlank()) resolveMediaUrl(downloadUrl) else streamUrl

                val posterPath = extractPosterFromData(data)
                val backdropPath = extractBackdropFromData(data, posterPath)
                val djNameVal = (data["djName"] as? String)?.ifBlank { null }
                    ?: (data["video_dj"] as? String)?.ifBlank { null }
                    ?: detectDJ(title)
                // Parts are parsed the same way as in the movies listener.
                val parsedParts = (data["parts"] as? List<*>)?.mapNotNull { entry ->
                    val p = entry as? Map<*, *> ?: return@mapNotNull null
                    val partStream = p["streamUrl"] as? String ?: p["videoUrl"] as? String
                    val partDownload = p["downloadUrl"] as? String ?: partStream
                    DjMoviePart(
                        videoId = p["videoId"]?.toString() ?: "",
                        name = p["name"]?.toString() ?: "Part",
                        priceKes = (p["price"] as? Number)?.toInt() ?: 5,
                        streamUrl = partStream?.let { resolveMediaUrl(it) },
                        downloadUrl = partDownload?.let { resolveMediaUrl(it) },
                        videoUrl = p["videoUrl"] as? String
                    )
                } ?: emptyList()
                val parsedIsMultiPart = (data["isMultiPart"] as? Boolean) == true || parsedParts.size > 1

                // Parts fetched here are cached under the document id, the bare id and the dj-
                // form, as listener results are, so a later getDJSeriesEpisodes call finds them.
                if (parsedParts.isNotEmpty()) {
                    val pseudoEps = parsedParts.mapIndexed { idx, p ->
                        EpisodeItem(
                            id = "${possibleDoc.id}_part_${p.videoId}",
                            episodeNumber = idx + 1,
                            title = p.name,
                            overview = "${cleanTitle(title)} - ${p.name}",
                            stillPath = posterPath,
                            videoId = p.videoId,
                            streamUrl = p.streamUrl,
                            downloadUrl = p.downloadUrl,
                            priceKes = p.priceKes,
                            seasonNumber = 1,
                            seasonName = "Parts"
                        )
                    }
                    cachedEpisodesMap[possibleDoc.id] = pseudoEps
                    cachedEpisodesMap[idWithoutDjPrefix] = pseudoEps
                    cachedEpisodesMap["dj-$idWithoutDjPrefix"] = pseudoEps
                }

                val cleanSynopsis = data["overview"] as? String ?: "${djNameVal ?: "Kenyan DJ"} blockbuster"
                val runtimeStr = data["duration"] as? String ?: "1h 45m"
                // A document with parts is priced at its first part's price; otherwise the price
                // field is used, then 10.
                val priceKesVal = if (parsedParts.isNotEmpty()) parsedParts[0].priceKes else ((data["price"] as? Number)?.toInt() ?: 10)
                // Without parts the count is 1; totalParts is not read on this path.
                val finalEpCount = if (parsedParts.isNotEmpty()) parsedParts.size else 1
                // Typed as the movies listener types it
                val isSeriesDoc = isSeriesDocument(data, title)

                // The fetched item is returned but not added to cachedMovies, so the next lookup
                // of the same id reads Firestore again.
                return MovieItem(
                    id = possibleDoc.id,
                    title = cleanTitle(title),
                    overview = cleanSynopsis,
                    posterPath = posterPath,
                    backdropPath = backdropPath,
                    voteAverage = 9.2,
                    duration = runtimeStr,
                    accessType = if (isSeriesDoc) AccessType.DJ_SERIES else AccessType.DJ_MOVIE,
                    priceKes = priceKesVal,
                    isDJ = djNameVal != null,
                    djName = djNameVal,
                    djId = djToId(djNameVal),
                    isSeries = isSeriesDoc,
                    totalParts = finalEpCount,
                    releaseDate = "2026",
                    quality = "1080p",
                    subtitles = listOf("English"),
                    streamUrl = streamUrl,
                    downloadUrl = downloadUrl,
                    parts = parsedParts,
                    isMultiPart = parsedIsMultiPart
                ).withDocumentFields(data)
            }
            // If neither id form exists, the result is null; any read error also returns null.
            null
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Tries the id as given, then the bare id, then the dj- prefixed id, matching the keys used
     * when episodes were cached. An unknown id gives an empty list.
     */
    suspend fun getDJSeriesEpisodes(seriesId: String): List<EpisodeItem> {
        ensureLoaded()
        val cleanId = seriesId.removePrefix("dj-")
        return cachedEpisodesMap[seriesId]
            ?: cachedEpisodesMap[cleanId]
            ?: cachedEpisodesMap["dj-$cleanId"]
            ?: emptyList()
    }

    /**
     * Finds other series that look like seasons of the same show by normalizing titles: the DJ
     * prefix and any trailing season or part marker, together with whatever follows it, are
     * removed.
     */
    suspend fun getCompanionSeasons(seriesTitle: String, currentId: String): List<MovieItem> {
        ensureLoaded()
        val normId = currentId.removePrefix("dj-")
        val baseTitle = seriesTitle.lowercase()
            .replace(Regex("(?i)^(dj\\s+[a-z]+\\s+)"), "")
            .replace(Regex("(?i)\\s+(season|s)\\s*\\d+.*"), "")
            .replace(Regex("(?i)\\s+part\\s*\\d+.*"), "")
            .trim()
        // A title that normalizes to fewer than three characters returns nothing, so very short
        // names do not match everything.
        if (baseTitle.length < 3) return emptyList()
        return (cachedSeries ?: emptyList()).filter { m ->
            val otherId = m.id.removePrefix("dj-")
            // The current series is excluded whether or not its id carries the dj- prefix.
            if (otherId == normId) return@filter false
            val otherClean = m.title.lowercase()
                .replace(Regex("(?i)^(dj\\s+[a-z]+\\s+)"), "")
                .replace(Regex("(?i)\\s+(season|s)\\s*\\d+.*"), "")
                .replace(Regex("(?i)\\s+part\\s*\\d+.*"), "")
                .trim()
            // A series matches when its normalized title equals the base title or its lowered
            // title contains it. For "Some Show Season 2" the base is "some show", which matches
            // "Some Show S1" and "Some Show Part 3".
            otherClean == baseTitle || m.title.lowercase().contains(baseTitle)
        }
    }

    /**
     * Runs a case-insensitive substring search over title, DJ name and overview; a blank query
     * matches every item.
     */
    suspend fun search(query: String, filterDJ: String? = null, filterType: String? = null): List<MovieItem> {
        ensureLoaded()
        val q = query.trim().lowercase()
        // filterType "movies" or "series" narrows the pool; any other value, including null,
        // searches both.
        val pool = when (filterType) {
            "movies" -> cachedMovies ?: emptyList()
            "series" -> cachedSeries ?: emptyList()
            else -> (cachedMovies ?: emptyList()) + (cachedSeries ?: emptyList())
        }
        return pool.filter { m ->
            val matchesText = if (q.isEmpty()) true else
                m.title.lowercase().contains(q) || (m.djName?.lowercase()?.contains(q) == true) || m.overview.lowercase().contains(q)
            // filterDJ is compared with djId, so it expects the hyphenated form; a null, blank or
            // "all" value turns the filter off.
            val matchesDJ = if (filterDJ.isNullOrBlank() || filterDJ == "all") true else m.djId == filterDJ
            matchesText && matchesDJ
        }
    }

    /**
     * Once a non-empty list is cached, it is returned immediately. Otherwise the method reads the
     * asset, publishes it, then tries to add live trailers on top.
     */
    suspend fun getTrailers(): List<TrailerItem> {
        return withContext(Dispatchers.IO) {
            // An empty cached list does not count as loaded, so a run that found no trailers tries
            // again next time.
            if (cachedTrailers != null && cachedTrailers!!.isNotEmpty()) return@withContext cachedTrailers!!
            val list = mutableListOf<TrailerItem>()

            // 1. Load the bundled trailers from assets
            try {
                val jsonString = BufferedReader(InputStreamReader(context.assets.open("trailers.json"))).use { it.readText() }
                val jsonArr = JSONArray(jsonString)
                for (i in 0 until jsonArr.length()) {
                    val obj = jsonArr.getJSONObject(i)
                    list.add(
                        TrailerItem(
                            id = obj.optString("id", "t_$i"),
                            postId = obj.optInt("postId", 0),
                            title = obj.optString("title", "Trailer"),
                            teaser = obj.optString("teaser", ""),
                            dj = obj.optString("dj", obj.optString("djName", "DJ Afro")),
                            genre = obj.optString("genre", "Action"),
                            photo = obj.optString("photo", ""),
                            thumbUrl = obj.optString("thumbUrl", obj.optString("photo", "")),
                            videoUrl = obj.optString("videoUrl", ""),
                            date = obj.optString("date", ""),
                            hot = obj.optBoolean("hot", false),
                            likes = obj.optInt("likes", 0),
                            requestsCount = obj.optInt("requestsCount", 0)
                        )
                    )
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Bundled trailers are published before the network call, so collectors see them even
            // when the fetch is slow or fails.
            cachedTrailers = list
            _trailersFlow.value = list

            // 2. Try to fetch live trailers from the worker with a 4s timeout
            try {
                // The flicka.backend.url system property overrides CLOUDFLARE_WORKER_BASE when it
                // is set; its trailing slashes are trimmed so the path joins with a single slash.
                val liveTrailersUrl = URL("${System.getProperty("flicka.backend.url")?.trimEnd('/') ?: CLOUDFLARE_WORKER_BASE}/api/trailers/live")
                val conn = (liveTrailersUrl.openConnection() as HttpURLConnection).apply {
                    connectTimeout = 4000 // Strict 4s timeout
                    readTimeout = 4000
                    requestMethod = "GET"
                    setRequestProperty("Accept", "application/json")
                }
                // Only a 200 response with ok set to true and a non-empty trailers array replaces
                // the cache; every other outcome keeps the bundled list.
                if (conn.responseCode == 200) {
                    val raw = conn.inputStream.bufferedReader().use { it.readText() }
                    val payload = JSONObject(raw)
                    if (payload.optBoolean("ok", false)) {
                        val liveTrailersArr = payload.optJSONArray("trailers")
                        if (liveTrailersArr != null && liveTrailersArr.length() > 0) {
                            val liveTrailers = mutableListOf<TrailerItem>()
                            for (i in 0 until liveTrailersArr.length()) {
                                val obj = liveTrailersArr.getJSONObject(i)
                                liveTrailers.add(
                                    TrailerItem(
                                        id = obj.optString("id", "live_$i"),
                                        postId = obj.optInt("postId", 0),
                                        title = obj.optString("title", ""),
                                        teaser = obj.optString("teaser", ""),
                                        dj = obj.optString("dj", obj.optString("djName", "DJ Afro")),
                                        genre = obj.optString("genre", "Action"),
                                        photo = obj.optString("photo", ""),
                                        thumbUrl = obj.optString("thumbUrl", obj.optString("photo", "")),
                                        videoUrl = obj.optString("videoUrl", ""),
                                        date = obj.optString("date", ""),
                                        hot = obj.optBoolean("hot", false),
                                        likes = obj.optInt("likes", 0),
                                        requestsCount = obj.optInt("requestsCount", 0)
                                    )
                                )
                            }
                            // Combine, live trailers first, deduplicated by id
                            val combinedMap = mutableMapOf<String, TrailerItem>()
                            // mutableMapOf keeps insertion order, so live trailers come first, and
                            // a bundled trailer is kept only when no live trailer shares its id.
                            liveTrailers.forEach { combinedMap[it.id] = it }
                            list.forEach { if (!combinedMap.containsKey(it.id)) combinedMap[it.id] = it }
                            cachedTrailers = combinedMap.values.toList()
                            _trailersFlow.value = cachedTrailers!!
                        }
                    }
                }
            } catch (e: Exception) {
            }
            cachedTrailers ?: emptyList()
        }
    }

    /**
     * Each signed-in user gets a separate preferences file named by uid; when no one is signed in,
     * a shared guest file is used.
     */
    private fun watchlistPreferences(): SharedPreferences =
        context.getSharedPreferences("flicka_watchlist_pref_${FirebaseAuth.getInstance().currentUser?.uid ?: "guest"}", Context.MODE_PRIVATE)

    // Callers use both forms: watchlistIds and getWatchlistIds().
    @get:JvmName("watchlistIds")
    val watchlistIds: Set<String> get() = getWatchlistIds()

    /**
     * Reads the saved ids and republishes them on watchlistFlow, so every read also refreshes
     * collectors.
     */
    fun getWatchlistIds(): Set<String> {
        val ids = watchlistPreferences().getStringSet("saved_ids", emptySet())?.toSet() ?: emptySet()
        _watchlistFlow.value = ids
        return ids
    }

    /**
     * Flips the id's membership locally first and returns true when the id is now saved.
     */
    fun toggleWatchlist(contentId: String): Boolean {
        val ids = getWatchlistIds().toMutableSet()
        val saved = if (ids.contains(contentId)) { ids.remove(contentId); false } else { ids.add(contentId); true }
        // The saved set is a fresh mutable copy rather than the set returned by getStringSet, and
        // apply writes it asynchronously.
        watchlistPreferences().edit().putStringSet("saved_ids", ids).apply()
        _watchlistFlow.value = ids

        // Synchronize with Firebase if logged in
        val user = FirebaseAuth.getInstance().currentUser
        if (user != null) {
            // Remote entries are one document per user and content id. The set and delete calls
            // are not awaited, so the local change and the return value do not depend on them.
            val docRef = FirebaseFirestore.getInstance().collection("watchlists").document("${user.uid}_${contentId}")
            if (saved) {
                // Metadata comes from the caches. If the item is not cached, the title and poster
                // are stored as null and the type as movie.
                val item = ((cachedMovies ?: emptyList()) + (cachedSeries ?: emptyList())).find { it.id == contentId }
                docRef.set(mapOf(
                    "userId" to user.uid,
                    "contentId" to contentId,
                    "contentType" to if (item?.isSeries == true) "show" else "movie",
                    "title" to item?.title,
                    "posterPath" to item?.posterPath,
                    "addedAt" to FieldValue.serverTimestamp()
                ))
            } else {
                docRef.delete()
            }
        }
        return saved
    }

    /**
     * For a signed-in user, the remote watchlist replaces the local set and is written back to
     * preferences; if the query fails, the local set is used.
     */
    suspend fun getWatchlistMovies(): List<MovieItem> {
        ensureLoaded()
        val user = FirebaseAuth.getInstance().currentUser
        var ids = getWatchlistIds()
        if (user != null) {
            try {
                val snap = FirebaseFirestore.getInstance()
                    .collection("watchlists")
                    .whereEqualTo("userId", user.uid)
                    .get()
                    .await()
                ids = snap.documents.mapNotNull { it.getString("contentId") }.toSet()
                watchlistPreferences().edit().putStringSet("saved_ids", ids).apply()
                _watchlistFlow.value = ids
            } catch (e: Exception) {
            }
        }
        val pool = (cachedMovies ?: emptyList()) + (cachedSeries ?: emptyList())
        // distinctBy keeps the first item per id, so a movie is preferred over a series with the
        // same id. The order follows the caches, not the time an item was saved.
        return pool.distinctBy { it.id }.filter { ids.contains(it.id) }
    }

    /**
     * The descriptive fields of a catalogue document, under the model's names ("genre" as a single
     * genre too); a field the document lacks keeps the value already set.
     */
    private fun MovieItem.withDocumentFields(data: Map<String, Any?>): MovieItem {
        // Reads a list field as strings, or returns null when the field is absent or not a list,
        // which keeps the current value.
        fun strings(key: String) = (data[key] as? List<*>)?.map { it.toString() }
        // year takes the document's year, converted with toString so a numeric value works too,
        // then releaseDate, then the existing year.
        return copy(
            genres = strings("genres") ?: (data["genre"] as? String)?.let { listOf(it) } ?: genres,
            year = data["year"]?.toString() ?: releaseDate ?: year,
            language = data["language"] as? String ?: language,
            subtitles = strings("subtitles") ?: subtitles,
            cast = strings("cast") ?: cast,
            director = data["director"] as? String ?: director,
            ageRating = data["ageRating"] as? String ?: ageRating
        )
    }

    /**
     * Returns the first non-blank string among these keys in order, trimmed, or an empty string.
     * Poster-like keys come before backdrop keys, so a document with only a backdrop uses it as
     * the poster too.
     */
    private fun extractPosterFromData(data: Map<String, Any?>): String {
        val logicalKeys = listOf(
            "poster", "poster_path", "posterPath", "posterUrl", "poster_url",
            "thumbnailUrl", "thumbnail_url", "thumbnail",
            "thumbUrl", "thumb_url", "thumb",
            "imageUrl", "image_url", "image",
            "coverImage", "cover_image", "cover",
            "img", "backdrop", "backdrop_path", "backdropPath", "backdropUrl",
            "photo", "picture"
        )
        for (key in logicalKeys) {
            val valObj = data[key]
            if (valObj is String && valObj.isNotBlank()) return valObj.trim()
        }
        return ""
    }

    /**
     * Backdrop keys are checked first, then poster keys. When none is set, the poster found
     * earlier is returned, so the backdrop is blank only when the poster is also blank.
     */
    private fun extractBackdropFromData(data: Map<String, Any?>, fallback: String): String {
        val logicalKeys = listOf(
            "backdrop", "backdrop_path", "backdropPath", "backdropUrl", "backdrop_url",
            "coverImage", "cover_image", "cover", "poster", "poster_path"
        )
        for (key in logicalKeys) {
            val valObj = data[key]
            if (valObj is String && valObj.isNotBlank()) return valObj.trim()
        }
        return fallback
    }

    /**
     * A single hard-coded series, used when no cached item has a backdrop.
     */
    private fun getFallbackHero(): List<MovieItem> {
        return listOf(
            MovieItem("hero_1", "Blacklist", "Raymond Reddington confronts global cabals with razor-sharp Sheng commentary by DJ Smith.", "https://media-cdn.example/media/videoImage/1000205366.webp", "https://media-cdn.example/media/videoImage/1000205366.webp", djName = "DJ Smith", isSeries = true, totalParts = 5, releaseDate = "2024", quality = "1080p")
        )
    }

    /**
     * Process-wide state shared by every instance. The volatile fields are written from snapshot
     * callbacks and IO coroutines and read by callers on other threads.
     */
    companion object {
        @Volatile
        private var cachedMovies: List<MovieItem>? = null
        @Volatile
        private var cachedSeries: List<MovieItem>? = null
        /**
         * Filled only by getTrailers.
         */
        private var cachedTrailers: List<TrailerItem>? = null
        @Volatile
        private var isAssetsLoaded = false
        /**
         * Guards startRealtimeSync so that the listeners are attached once.
         */
        private var isFirestoreSyncStarted = false
        /**
         * The parsed asset lists, kept so they can be merged again with later snapshots.
         */
        private var staticMovies: List<MovieItem> = emptyList()
        private var staticSeries: List<MovieItem> = emptyList()
        /**
         * Makes asset parsing in ensureLoaded run one coroutine at a time.
         */
        private val loadMutex = Mutex()
        /**
         * Episode lists keyed by series or movie id in both bare and dj- forms; a concurrent map
         * because listeners and loaders write to it from different threads.
         */
        private val cachedEpisodesMap: MutableMap<String, List<EpisodeItem>> = ConcurrentHashMap()

        // Track latest Firestore snapshots so we can re-merge after async JSON load
        @Volatile
        private var latestFirestoreMovies: List<MovieItem> = emptyList()
        @Volatile
        private var latestFirestoreSeries: List<MovieItem> = emptyList()
        @Volatile
        private var latestFirestoreShows: List<MovieItem> = emptyList()

        /** The shows collection's series lead, as its listener merges them. */
        private fun withShows(series: List<MovieItem>): List<MovieItem> {
            // Shows come first, and any series with the same id as a show is dropped: shows s1
            // merged with series s1 and s2 gives show s1, then series s2.
            val showIds = latestFirestoreShows.map { it.id }.toSet()
            return latestFirestoreShows + series.filterNot { it.id in showIds }
        }

        /**
         * Each private mutable flow is exposed read-only; collectors see the initial empty values
         * until the first load.
         */
        private val _moviesFlow = MutableStateFlow<List<MovieItem>>(emptyList())
        val moviesFlow: StateFlow<List<MovieItem>> = _moviesFlow.asStateFlow()

        private val _seriesFlow = MutableStateFlow<List<MovieItem>>(emptyList())
        val seriesFlow: StateFlow<List<MovieItem>> = _seriesFlow.asStateFlow()

        private val _trailersFlow = MutableStateFlow<List<TrailerItem>>(emptyList())
        val trailersFlow: StateFlow<List<TrailerItem>> = _trailersFlow.asStateFlow()

        private val _watchlistFlow = MutableStateFlow<Set<String>>(emptySet())
        val watchlistFlow: StateFlow<Set<String>> = _watchlistFlow.asStateFlow()

        /**
         * The base for relative media paths and the default host for live trailers.
         */
        const val CLOUDFLARE_WORKER_BASE = "https://media-api.example"

        /** Turns a relative media path into an absolute URL on the worker; absolute URLs are returned unchanged. */
        fun resolveMediaUrl(raw: String?): String {
            // Null or blank input yields an empty string, which callers store as it is.
            if (raw.isNullOrBlank()) return ""
            if (raw.startsWith("http://") || raw.startsWith("https://")) {
                return raw
            }
            // Both media/x.mp4 and /media/x.mp4 become the base followed by /media/x.mp4, so the
            // path always joins with exactly one slash.
            val path = if (raw.startsWith("/")) raw else "/$raw"
            return "$CLOUDFLARE_WORKER_BASE$path"
        }

        /** ===== DJ LIST ===== */
        val DJS = listOf(
            DJItem("dj-afro", "DJ Afro", "The Godfather of Kenyan Street Commentary", "https://media-cdn.example/media/videoImage/1000293840.webp"),
            DJItem("dj-smith", "DJ Smith", "Explosive Action & Blockbuster Specialist", "https://media-cdn.example/media/videoImage/1000205366.webp"),
            DJItem("dj-migo", "DJ Migo", "Urban Sheng & Fast-Paced Comedy", "https://media-cdn.example/media/videoImage/1000192571.webp"),
            DJItem("dj-lenny", "DJ Lenny", "Crime, Mystery & Psychological Thrillers", "https://media-cdn.example/media/videoImage/1000192413.webp"),
            DJItem("dj-bismuth", "DJ Bismuth", "Long-Running Series & Epic Fantasy", "https://media-cdn.example/media/videoImage/1000191170.webp"),
            DJItem("dj-dhave", "DJ Dhave", "Martial Arts & Kung Fu Blockbusters", "https://media-cdn.example/media/videoImage/1000202706.webp"),
            DJItem("dj-star", "DJ Star", "Sci-Fi, Superhero & Fantasy", "https://media-cdn.example/media/videoImage/1000105836.jpeg"),
            DJItem("dj-sky", "DJ Sky", "Warfare & High-Altitude Action", "https://media-cdn.example/media/videoImage/1000191468.webp"),
            DJItem("dj-fly", "DJ Fly", "Adrenaline & Car Chases", "https://media-cdn.example/media/videoImage/1000233492.webp"),
            DJItem("dj-jemedy", "DJ Jemedy", "Classic Street Dubbing & Drama", "https://media-cdn.example/media/videoImage/1000210889.webp")
        )

        /** ===== Series IDs that are always listed, regardless of episode count ===== */
        val OFFICIAL_DJ_SERIES_IDS = setOf(
            16104L, 16021L, 15987L, 15976L, 15970L, 15946L, 15939L, 15933L, 15932L, 15885L,
            15754L, 15745L, 15732L, 15730L, 15691L, 15665L, 15664L, 15663L, 15654L, 15653L,
            15652L, 15651L, 15605L, 15603L, 15563L, 15560L,
            12016L, 11850L, 11799L, 11790L, 11747L, 11686L, 11679L, 11663L, 11479L, 11478L,
            11371L, 11345L, 11333L, 11332L, 11325L, 11231L, 11212L, 11154L, 11111L, 11096L,
            11024L, 10972L, 10951L, 10935L, 10906L, 10848L, 10782L, 10764L, 10734L, 10732L,
            10671L, 10598L, 10522L, 10459L, 10281L, 10268L, 10211L, 10076L, 10021L, 10000L,
            239L, 49L
        )
    }
}
