/*
 * Decides what a tap on the details screen leads to: playback, the purchase sheet, sign-in, or a
 * decision parked for the screen. The click form reads the loaded movie and the chosen episode,
 * then launches the suspend check in the given scope. The suspend check first tries per-episode
 * access. Failing that, it asks checkAccess with a content id, access type, price and video id
 * taken from the episode or the movie. Every outcome is written into the shared MutableState
 * holders the screen observes, and playback goes out through onPlay with a "dj_series" or
 * "dj_movie" type.
 */
package buzz.flicka.app.ui.details

import androidx.compose.runtime.MutableState

import buzz.flicka.app.core.access.AccessControlRepository
import buzz.flicka.app.data.model.AccessDecision
import buzz.flicka.app.data.model.AccessResult
import buzz.flicka.app.data.model.AccessType
import buzz.flicka.app.data.model.EpisodeItem
import buzz.flicka.app.data.model.MovieItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun checkThenPlay(
    effectiveEpId: String?,
    currentMovie: MovieItem,
    ep: EpisodeItem?,
    accessRepo: AccessControlRepository,
    onPlay: (String, String, String?) -> Unit,
    onNavigateToAuth: () -> Unit,
    isCheckingAccess: MutableState<Boolean>,
    pendingEpisodeId: MutableState<String?>,
    activeIsSeries: MutableState<Boolean>,
    activeContentId: MutableState<String>,
    purchasedEpisodeIds: MutableState<Set<String>>,
    isPurchased: MutableState<Boolean>,
    episodes: MutableState<List<EpisodeItem>>,
    customPurchaseMovie: MutableState<MovieItem?>,
    showPurchaseSheet: MutableState<Boolean>,
    pendingAccessDecision: MutableState<AccessDecision?>
) {
    // The flag is raised before any suspending call and lowered as soon as the access answer
    // returns, so the screen can show progress meanwhile.
    isCheckingAccess.value = true
    // Recorded up front. The purchase branch may later replace it with a resolved episode id.
    pendingEpisodeId.value = effectiveEpId

    // Episodes of series or multi-part movies may already be unlocked individually
    val hasEp = (activeIsSeries.value || currentMovie.isMultiPart) && ep != null && 
                accessRepo.hasEpisodeAccess(activeContentId.value, ep!!)

    if (hasEp) {
        isCheckingAccess.value = false
        if (ep != null) {
            // Adds both the episode id and its video id, so later lookups by either key see the
            // episode as owned.
            purchasedEpisodeIds.value = purchasedEpisodeIds.value + ep!!.id + (ep!!.videoId ?: "")
        }
        val type = if (activeIsSeries.value) "dj_series" else "dj_movie"
        onPlay(activeContentId.value, type, effectiveEpId)
        return
    }

    // With no episode chosen, the check runs against the whole content id. For example, content
    // "s42" is checked as "s42".
    val targetEpId = effectiveEpId ?: activeContentId.value
    // The price falls back from the episode's price, to 10 for a series, to the movie's own price.
    // A series tapped with no episode is checked at 10.
    val finalPrice = ep?.priceKes ?: (if (activeIsSeries.value) 10 else currentMovie.priceKes)
    // A series is always checked as DJ_SERIES, whatever the movie's own access type is.
    val finalAccess = if (activeIsSeries.value) AccessType.DJ_SERIES else currentMovie.accessType
    val vUrlFinal = ep?.videoId ?: currentMovie.videoId

    val decision = accessRepo.checkAccess(
        contentId = targetEpId,
        accessType = finalAccess,
        priceKes = finalPrice,
        videoId = vUrlFinal
    )
    isCheckingAccess.value = false
    when (decision.result) {
        AccessResult.ALLOWED -> {
            // An allowed episode is added to the owned set. The whole item is marked purchased
            // only for a non-series tapped without an episode. A series with no episode changes
            // neither.
            if (effectiveEpId != null) {
                purchasedEpisodeIds.value = purchasedEpisodeIds.value + effectiveEpId + (ep?.videoId ?: "")
            } else if (!activeIsSeries.value) {
                isPurchased.value = true
            }
            val type = if (activeIsSeries.value) "dj_series" else "dj_movie"
            onPlay(activeContentId.value, type, effectiveEpId)
        }
        AccessResult.PURCHASE_REQUIRED -> {
            if (activeIsSeries.value || currentMovie.isMultiPart) {
                // Build a single-episode item for the purchase sheet
                val actualEp = ep ?: episodes.value.firstOrNull()
                // The id falls back from the tapped id, to the first loaded episode, to a built
                // id. Content "s42" with no episodes gives "s42_ep_1_1", titled "<title> - Episode
                // 1" for a series or "- Part 1" for a multi-part movie, priced 10 or 5.
                val resolvedEpId = effectiveEpId ?: actualEp?.id ?: "${activeContentId.value}_ep_1_1"
                customPurchaseMovie.value = MovieItem(
                    id = resolvedEpId,
                    title = "${currentMovie.title} - ${actualEp?.title ?: (if (activeIsSeries.value) "Episode 1" else "Part 1")}",
                    overview = actualEp?.overview ?: currentMovie.overview,
                    posterPath = actualEp?.stillPath ?: currentMovie.posterPath,
                    backdropPath = currentMovie.backdropPath,
                    priceKes = actualEp?.priceKes ?: (if (activeIsSeries.value) 10 else 5),
                    isDJ = currentMovie.isDJ,
                    djName = currentMovie.djName,
                    videoId = actualEp?.videoId,
                    streamUrl = actualEp?.streamUrl ?: currentMovie.streamUrl,
                    downloadUrl = actualEp?.downloadUrl ?: currentMovie.downloadUrl
                )
                // Points the pending episode at the same id the sheet item carries, so the
                // purchase and the later play target one episode.
                pendingEpisodeId.value = resolvedEpId
            } else {
                // A single movie gets no per-episode item.
                customPurchaseMovie.value = null
            }
            showPurchaseSheet.value = true
        }
        AccessResult.LOGIN_REQUIRED -> {
            onNavigateToAuth()
        }
        else -> {
            // Any other result is kept for the screen to act on.
            pendingAccessDecision.value = decision
        }
    }
}

/**
 * Click form of the check above: resolves the loaded movie and the chosen episode, then runs the
 * check in scope. Nothing happens before the movie has loaded.
 */
internal fun checkThenPlay(
    onPlay: (String, String, String?) -> Unit,
    scope: CoroutineScope,
    movie: MutableState<MovieItem?>,
    episodes: MutableState<List<EpisodeItem>>,
    activeIsSeries: MutableState<Boolean>,
    isPurchased: MutableState<Boolean>,
    purchasedEpisodeIds: MutableState<Set<String>>,
    activeContentId: MutableState<String>,
    accessRepo: AccessControlRepository,
    onNavigateToAuth: () -> Unit,
    isCheckingAccess: MutableState<Boolean>,
    pendingEpisodeId: MutableState<String?>,
    customPurchaseMovie: MutableState<MovieItem?>,
    showPurchaseSheet: MutableState<Boolean>,
    pendingAccessDecision: MutableState<AccessDecision?>,
    episodeId: String?
) {
    val currentMovie = movie.value ?: return
    // An episodeId missing from the list gives a null episode. The id is still passed on, so the
    // check targets it without episode price or video id.
    val ep = episodes.value.find { it.id == episodeId }
    scope.launch {
        checkThenPlay(
            episodeId, currentMovie, ep, accessRepo, onPlay, onNavigateToAuth, isCheckingAccess, pendingEpisodeId,
            activeIsSeries, activeContentId, purchasedEpisodeIds, isPurchased, episodes, customPurchaseMovie,
            showPurchaseSheet, pendingAccessDecision
        )
    }
}
