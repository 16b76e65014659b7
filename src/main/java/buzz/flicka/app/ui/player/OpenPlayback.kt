package buzz.flicka.app.ui.player

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import buzz.flicka.app.core.access.AccessControlRepository
import buzz.flicka.app.data.catalogue.CatalogueRepository
import buzz.flicka.app.data.download.DownloadRepository
import buzz.flicka.app.data.model.AccessDecision
import buzz.flicka.app.data.model.AccessResult
import buzz.flicka.app.data.model.AccessType
import buzz.flicka.app.data.model.EpisodeItem
import buzz.flicka.app.data.model.MovieItem
import buzz.flicka.app.data.playback.PlaybackRepository
import buzz.flicka.app.data.playback.authorizedPlaybackUrl
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitCancellation

/**
 * Loads the title (and the episode, when one is given), checks access, and prepares a player on
 * the downloaded file or the stream. A refused check hands its decision to the screen, which shows
 * the access gate. The player lives as long as this call: it is released when the call is
 * cancelled, that is when the screen reloads, moves to the next episode or leaves.
 */
suspend fun openPlayback(
    catalogueRepository: CatalogueRepository,
    contentId: String,
    contentType: String,
    context: Context,
    accessControlRepository: AccessControlRepository,
    playbackRepository: PlaybackRepository,
    selectedSubtitleLanguage: String?,
    setLoading: (Boolean) -> Unit,
    setError: (String?) -> Unit,
    setAccessDecision: (AccessDecision?) -> Unit,
    setRetryCount: (Int) -> Unit,
    setRetrying: (Boolean) -> Unit,
    setSelectedSubtitleLanguage: (String?) -> Unit,
    setMovie: (MovieItem?) -> Unit,
    setTitle: (String) -> Unit,
    setMetaLine: (String) -> Unit,
    setReady: (Boolean) -> Unit,
    coroutineScope: CoroutineScope,
    setPlayer: (ExoPlayer?) -> Unit,
    setIsPlaying: (Boolean) -> Unit,
    setDuration: (Long) -> Unit,
    setReloadKey: (Int) -> Unit,
    setNextEpisode: (EpisodeItem?) -> Unit,
    setShowNextEpisodeCountdown: (Boolean) -> Unit
) {
    // The episode playing, as an id or an episode number (the listener matches both).
    val episodeId = selectedSubtitleLanguage
    setLoading(true)
    setError(null)
    val isSeries = contentType.contains("series")
    val movie = catalogueRepository.getMovieById(contentId, isSeries)
    val episode = episodeId?.let { id ->
        catalogueRepository.getDJSeriesEpisodes(contentId).firstOrNull { it.id == id || it.episodeNumber.toString() == id }
    }
    val localPath = DownloadRepository.getLocalPath(episode?.id ?: contentId)
        ?: DownloadRepository.getPartialPath(episode?.id ?: contentId, context)
    if (movie == null && localPath == null) {
        setError("This title is not available.")
        setLoading(false)
        return
    }
    setMovie(movie)
    setTitle(movie?.title ?: DownloadRepository.getItem(contentId)?.title.orEmpty())
    setMetaLine(
        if (episode != null) "${episode.seasonName} · E${episode.episodeNumber} · ${episode.title}"
        else listOfNotNull(if (isSeries) "Series" else "Movie", movie?.duration).joinToString(" · ")
    )

    // The same check as playing from details: an episode unlocked on its own plays at once, else
    // the episode (or the whole title) goes through checkAccess.
    val videoId = episode?.videoId ?: movie?.videoId
    if (episode == null || !accessControlRepository.hasEpisodeAccess(contentId, episode)) {
        val decision = accessControlRepository.checkAccess(
            contentId = episode?.id ?: contentId,
            accessType = if (isSeries) AccessType.DJ_SERIES else movie?.accessType ?: AccessType.DJ_MOVIE,
            priceKes = episode?.priceKes ?: movie?.priceKes ?: 10,
            videoId = videoId
        )
        if (decision.result != AccessResult.ALLOWED) {
            setAccessDecision(decision)
            setLoading(false)
            return
        }
    }
    // Only a stream that the plan grants (not a direct purchase) is re-checked while it plays.
    setReady(accessControlRepository.checkSubscriptionActive() &&
        !accessControlRepository.hasDirectPurchase(episode?.id ?: contentId, videoId))

    // A download plays from its file. Otherwise the backend must authorise the stream: its session URL
    // is preferred, and the title's (or episode's) own stream is used when it authorises but gives none.
    val streamUrl = localPath?.let { Uri.fromFile(File(it)).toString() } ?: run {
        val session = playbackRepository.requestPlaybackAuthorization(contentId, contentType, episode?.id)
        authorizedPlaybackUrl(session) ?: (episode?.streamUrl ?: movie?.streamUrl)?.takeIf { session.authorized && it.isNotBlank() }
            ?: run {
                setError(session.reason ?: "No stream is available for this title.")
                setLoading(false)
                return
            }
    }
    val resumeMs = catalogueRepository.getSavedPositionMs(contentId, episode?.id)

    val player = ExoPlayer.Builder(context).build()
    player.addListener(
        VideoPlayerListener(
            scope = coroutineScope,
            retryCountState = IntStateBridge(0, setRetryCount),
            isRetryingState = StateBridge(false, setRetrying),
            isLoadingState = StateBridge(true, setLoading),
            exoPlayerState = mutableStateOf(player),
            errorMessageState = StateBridge(null, setError),
            isPlayingState = StateBridge(false, setIsPlaying),
            player = player,
            durationMsState = LongStateBridge(0L, setDuration),
            contentType = contentType,
            epParam = episodeId,
            catalogueRepo = catalogueRepository,
            contentId = contentId,
            accessRepo = accessControlRepository,
            activeEpisodeIdState = StateBridge(episodeId, setSelectedSubtitleLanguage),
            refreshKeyState = IntStateBridge(0, setReloadKey),
            pendingNextEpisodeState = StateBridge(null, setNextEpisode),
            showNextEpisodePaywallState = StateBridge(false, setShowNextEpisodeCountdown)
        )
    )
    player.setMediaItem(MediaItem.fromUri(streamUrl), resumeMs ?: 0L)
    player.playWhenReady = true
    player.prepare()
    setPlayer(player)
    setLoading(false)
    try {
        awaitCancellation()
    } finally {
        if (!player.isReleased) player.release()
    }
}

/**
 * A state holder for the pieces written against MutableState: it hands every write on to the
 * screen's setter, and reads the screen's value through [read] where one is given, else its own.
 */
internal class StateBridge<T>(initial: T, private val onSet: (T) -> Unit, private val read: (() -> T)? = null) : MutableState<T> {
    private var stored = initial
    override var value: T
        get() = if (read != null) read.invoke() else stored
        set(v) {
            stored = v
            onSet(v)
        }
    override fun component1(): T = value
    override fun component2(): (T) -> Unit = { value = it }
}

internal class IntStateBridge(initial: Int, private val onSet: (Int) -> Unit) : MutableIntState {
    override var intValue: Int = initial
        set(v) {
            field = v
            onSet(v)
        }
    override fun component1(): Int = intValue
    override fun component2(): (Int) -> Unit = { intValue = it }
}

internal class LongStateBridge(initial: Long, private val onSet: (Long) -> Unit, private val read: (() -> Long)? = null) : MutableLongState {
    private var stored = initial
    override var longValue: Long
        get() = read?.invoke() ?: stored
        set(v) {
            stored = v
            onSet(v)
        }
    override fun component1(): Long = longValue
    override fun component2(): (Long) -> Unit = { longValue = it }
}
