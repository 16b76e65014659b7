/*
 * Turns ExoPlayer callbacks into writes on Compose state owned by the player screen. IO and
 * network failures are retried up to three times with a doubling delay, while other errors show a
 * message at once. Playing status and any positive duration are mirrored as they change. When a
 * series episode ends, the episode list is fetched and the next episode is either made active or
 * held behind a paywall flag.
 */
package buzz.flicka.app.ui.player

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.exoplayer.ExoPlayer

import buzz.flicka.app.core.access.AccessControlRepository
import buzz.flicka.app.data.catalogue.CatalogueRepository
import buzz.flicka.app.data.model.EpisodeItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

import kotlinx.coroutines.launch

/**
 * Two player references are kept: player is read for duration, while retries prepare whatever
 * player the shared state holds when the delay ends.
 */
internal class VideoPlayerListener(
    private val scope: CoroutineScope,
    retryCountState: MutableIntState,
    isRetryingState: MutableState<Boolean>,
    isLoadingState: MutableState<Boolean>,
    exoPlayerState: MutableState<ExoPlayer?>,
    errorMessageState: MutableState<String?>,
    isPlayingState: MutableState<Boolean>,
    private val player: ExoPlayer,
    durationMsState: MutableLongState,
    private val contentType: String?,
    private val epParam: String?,
    private val catalogueRepo: CatalogueRepository,
    private val contentId: String,
    private val accessRepo: AccessControlRepository,
    activeEpisodeIdState: MutableState<String?>,
    refreshKeyState: MutableIntState,
    pendingNextEpisodeState: MutableState<EpisodeItem?>,
    showNextEpisodePaywallState: MutableState<Boolean>
) : Player.Listener {

    // Screen state shared with the composable, read and written through its snapshot state holders
    private var retryCount by retryCountState
    private var isRetrying by isRetryingState
    private var isLoading by isLoadingState
    private val exoPlayer by exoPlayerState
    private var errorMessage by errorMessageState
    private var isPlaying by isPlayingState
    private var durationMs by durationMsState
    private var activeEpisodeId by activeEpisodeIdState
    private var refreshKey by refreshKeyState
    private var pendingNextEpisode by pendingNextEpisodeState
    private var showNextEpisodePaywall by showNextEpisodePaywallState

    override fun onPlayerError(error: PlaybackException) {
        val isSourceError = error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED ||
                error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT ||
                error.errorCode == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS ||
                error.errorCode == PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND ||
                error.errorCode == PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE ||
                error.errorCode == PlaybackException.ERROR_CODE_IO_CLEARTEXT_NOT_PERMITTED ||
                error.errorCode == PlaybackException.ERROR_CODE_IO_UNSPECIFIED

        // Only the listed IO error codes are retried, and at most three times; any other code, or
        // a source error once the count reaches three, goes to the error message.
        if (isSourceError && retryCount < 3) {
            scope.launch {
                retryCount++
                isRetrying = true
                isLoading = true
                // The delay doubles per attempt: after the increment retryCount is 1, 2 or 3,
                // giving 1000, 2000 and 4000 ms.
                val backoffMillis = 1000L * (1L shl (retryCount - 1))
                delay(backoffMillis)
                // The state is read after the delay, so the current player is prepared; if it is
                // null by then, nothing is prepared but both flags still clear.
                exoPlayer?.prepare()
                isRetrying = false
                isLoading = false
            }
        } else {
            isLoading = false
            isRetrying = false
            // localizedMessage may be null, in which case the fixed text is used.
            errorMessage = "Playback failed: ${error.localizedMessage ?: "Media error"}"
        }
    }

    override fun onIsPlayingChanged(playing: Boolean) {
        isPlaying = playing
    }

    override fun onTimelineChanged(timeline: Timeline, reason: Int) {
        val dur = player.duration
        // Skips zero and the unset marker so an unknown duration never overwrites the last known
        // one.
        if (dur > 0 && dur != C.TIME_UNSET) {
            durationMs = dur
        }
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        when (playbackState) {
            Player.STATE_BUFFERING -> {
                isLoading = true
            }

            Player.STATE_READY -> {
                isLoading = false
                val dur = player.duration
                if (dur > 0 && dur != C.TIME_UNSET) {
                    durationMs = dur
                }
            }

            Player.STATE_ENDED -> {
                // Auto-play next episode for DJ series
                if (contentType == "dj_series" || epParam != null) {
                    scope.launch {
                        val episodes = catalogueRepo.getDJSeriesEpisodes(contentId)
                        // The active episode (the parameter at first) may be an episode id or an
                        // episode number.
                        val currentIndex = episodes.indexOfFirst { 
                            it.id == activeEpisodeId || it.episodeNumber.toString() == activeEpisodeId 
                        }
                        // A missing or last episode does nothing: with five episodes, index 4
                        // fails the check and playback stays ended.
                        if (currentIndex >= 0 && currentIndex < episodes.size - 1) {
                            val nextEp = episodes[currentIndex + 1]
                            // Direct purchase is checked first; the subscription check runs only
                            // when that returns false.
                            val isUnlocked = accessRepo.hasDirectPurchase(nextEp.id, nextEp.videoId) ||
                                             accessRepo.checkSubscriptionActive()
                            if (isUnlocked) {
                                // Stored as the episode id, so later lookups match on id rather
                                // than number; the refresh counter is bumped so observers of that
                                // state see a change.
                                activeEpisodeId = nextEp.id
                                refreshKey++
                            } else {
                                // The locked episode is kept for the paywall flow instead of being
                                // played.
                                pendingNextEpisode = nextEp
                                showNextEpisodePaywall = true
                            }
                        }
                    }
                }
            }
        }
    }
}
