/*
 * Fills the details screen's Compose state for one catalogue item. It covers ownership flags,
 * watchlist membership, the item itself, its episodes or parts, companion seasons, similar titles
 * and free-trial eligibility. Fast guesses from the in-memory purchase cache are written first,
 * then overwritten by the access repository's suspend checks, so the screen can render before
 * verification ends. Series and non-series items take separate branches, and a movie with parts is
 * shown as a list of episodes. The function reads activeIsSeries and activeContentId as its key
 * and only writes the other holders, which the caller owns.
 */
package buzz.flicka.app.ui.details

import androidx.compose.runtime.MutableState
import buzz.flicka.app.core.access.AccessControlRepository
import buzz.flicka.app.data.catalogue.CatalogueRepository
import buzz.flicka.app.data.model.AccessResult
import buzz.flicka.app.data.model.AccessType
import buzz.flicka.app.data.model.EpisodeItem
import buzz.flicka.app.data.model.MovieItem
import buzz.flicka.app.data.trial.FreeTrialRepository
import com.google.firebase.auth.FirebaseAuth

/**
 * Must run in a coroutine. isAccessLoading is only ever set to false here, never to true.
 */
internal suspend fun loadDetailsScreen(
    catalogueRepo: CatalogueRepository,
    accessRepo: AccessControlRepository,
    activeIsSeries: MutableState<Boolean>,
    activeContentId: MutableState<String>,
    isPurchased: MutableState<Boolean>,
    purchasedEpisodeIds: MutableState<Set<String>>,
    isSaved: MutableState<Boolean>,
    movie: MutableState<MovieItem?>,
    episodes: MutableState<List<EpisodeItem>>,
    companionSeasons: MutableState<List<MovieItem>>,
    isAccessLoading: MutableState<Boolean>,
    similarMovies: MutableState<List<MovieItem>>,
    isDirectPurchase: MutableState<Boolean>,
    isEligibleForTrial: MutableState<Boolean>
) {
    // FAST PATH: check in-memory caches only
    if (activeIsSeries.value) {
        // Trims the id, then strips one lowercase and one uppercase prefix, so " dj-abc " and
        // "DJ-abc" both give "abc" for the pass keys.
        val groupKey = activeContentId.value.trim()
            .removePrefix("dj-")
            .removePrefix("DJ-")
        val hasSeries =
            AccessControlRepository.isPurchasedCached("series_pass_$groupKey") ||
            AccessControlRepository.isPurchasedCached("season_pass_$groupKey")

        isPurchased.value = hasSeries
        // Clears episode ids carried over from the previous item. The series branch below refills
        // this set.
        purchasedEpisodeIds.value = emptySet()
    } else {
        // A cache miss does not set false, so the old value stays until the authoritative check
        // further down.
        if (AccessControlRepository.isPurchasedCached(activeContentId.value)) {
            isPurchased.value = true
        }
    }

    // Watchlist check
    isSaved.value = catalogueRepo
        .getWatchlistIds()
        .contains(activeContentId.value)

    // Load movie and episode data
    val resolvedMovie =
        catalogueRepo.getMovieById(activeContentId.value, activeIsSeries.value)

    movie.value = resolvedMovie

    // A movie counts as multi-part if it has the flag or a non-empty parts list. With the flag but
    // no parts, episodes becomes an empty list.
    if (!activeIsSeries.value) {
        if (
            resolvedMovie != null &&
            (
                resolvedMovie.isMultiPart ||
                resolvedMovie.parts.isNotEmpty()
            )
        ) {
            // Each part becomes an episode with a synthetic id built from the movie id and part
            // videoId. Parts are numbered from 1 in list order, all in season 1.
            val partsAsEpisodes = resolvedMovie.parts
                .mapIndexed { index, part ->
                    EpisodeItem(
                        id = "${resolvedMovie.id}_part_${part.videoId}",
                        episodeNumber = index + 1,
                        title = part.name,
                        overview = "${resolvedMovie.title} - ${part.name}",
                        stillPath = resolvedMovie.posterPath,
                        videoId = part.videoId,
                        streamUrl = part.streamUrl,
                        downloadUrl = part.downloadUrl,
                        priceKes = part.priceKes,
                        seasonNumber = 1,
                        seriesType = "Parts"
                    )
                }
            episodes.value = partsAsEpisodes

            // Fast synchronous cache pass for multi-part movies
            val partUnlocked = mutableSetOf<String>()
            partsAsEpisodes.forEach { part ->
                if (
                    AccessControlRepository.isPurchasedCached(
                        part.id,
                        part.videoId
                    )
                ) {
                    partUnlocked.add(part.id)
                    // Both the synthetic id and the videoId are stored, so a lookup by either one
                    // matches.
                    part.videoId?.let { partUnlocked.add(it) }
                }
            }
            if (partUnlocked.isNotEmpty()) {
                // In the movie branch the set is merged, never replaced, so ids already present
                // are kept.
                purchasedEpisodeIds.value = purchasedEpisodeIds.value + partUnlocked
            }

            // Verify access for each part
            val verifiedParts = mutableSetOf<String>()
            partsAsEpisodes.forEach { part ->
                if (
                    accessRepo.hasEpisodeAccess(
                        activeContentId.value,
                        part
                    )
                ) {
                    verifiedParts.add(part.id)
                    part.videoId?.let { verifiedParts.add(it) }
                }
            }
            if (verifiedParts.isNotEmpty()) {
                purchasedEpisodeIds.value = purchasedEpisodeIds.value + verifiedParts
            }
        }

        // For movies, loading ends only after every part has been verified.
        isAccessLoading.value = false
    } else {
        val fetchedEpisodes = catalogueRepo.getDJSeriesEpisodes(
            activeContentId.value
        )
        episodes.value = fetchedEpisodes

        // Fetch companion season items for the season-tab strip.
        val movieTitle = resolvedMovie?.title.orEmpty()
        // A blank or missing title leaves companionSeasons at its previous value.
        if (movieTitle.isNotBlank()) {
            companionSeasons.value = catalogueRepo.getCompanionSeasons(
                movieTitle,
                activeContentId.value
            )
        }

        // Fast synchronous cache pass for series episodes
        val unlockedEps = mutableSetOf<String>()
        fetchedEpisodes.forEach { ep ->
            if (
                AccessControlRepository.isPurchasedCached(
                    ep.id,
                    ep.videoId
                )
            ) {
                unlockedEps.add(ep.id)
                ep.videoId?.let { unlockedEps.add(it) }
            }
        }
        if (unlockedEps.isNotEmpty()) {
            // This is replaced wholesale further down, so a cache-only unlock can disappear if
            // verification disagrees.
            purchasedEpisodeIds.value = unlockedEps
        }

        // Loading ends before the network checks, so the screen shows cached unlocks while those
        // checks run.
        isAccessLoading.value = false

        // Confirm series pass and episode purchases
        val hasSeries = accessRepo.hasFullSeriesAccess(
            activeContentId.value
        )
        isPurchased.value = hasSeries

        val verifiedEps = mutableSetOf<String>()
        // A full series pass unlocks every episode without any per-episode checks.
        if (hasSeries) {
            fetchedEpisodes.forEach { ep ->
                verifiedEps.add(ep.id)
                ep.videoId?.let { verifiedEps.add(it) }
            }
        } else {
            fetchedEpisodes.forEach { ep ->
                if (
                    accessRepo.hasEpisodeAccess(
                        activeContentId.value,
                        ep
                    )
                ) {
                    verifiedEps.add(ep.id)
                    ep.videoId?.let { verifiedEps.add(it) }
                }
            }
        }
        purchasedEpisodeIds.value = verifiedEps
    }

    // Keeps up to 18 trending titles other than the current one. This runs even when no item was
    // resolved.
    similarMovies.value = catalogueRepo
        .getTrendingDJMovies()
        .filter { it.id != activeContentId.value }
        .take(18)

    // With no item, isPurchased, isDirectPurchase and isEligibleForTrial keep whatever values were
    // set earlier.
    if (resolvedMovie == null) return

    // Compute purchase state
    val hasAccess = if (!activeIsSeries.value) {
        accessRepo.checkAccess(
            contentId = activeContentId.value,
            accessType = resolvedMovie.accessType,
            priceKes = resolvedMovie.priceKes,
            videoId = resolvedMovie.videoId
        ).result == AccessResult.ALLOWED
    } else {
        // Series ownership is asked again here, independent of the earlier result.
        accessRepo.hasFullSeriesAccess(activeContentId.value)
    }

    // Final overwrite of isPurchased, superseding both the cache pass and the series check above.
    isPurchased.value = hasAccess

    if (hasAccess) {
        isDirectPurchase.value = accessRepo
            .hasDirectPurchase(activeContentId.value)
    } else {
        isDirectPurchase.value = false
    }

    // Free trial eligibility — only meaningful for DJ content not yet owned
    val isDjContent = !activeIsSeries.value && (
        resolvedMovie.accessType == AccessType.DJ_MOVIE ||
            resolvedMovie.isDJ
        )

    // The trial is checked only for non-series DJ items the user does not own. The uid is null
    // when no one is signed in and is passed on as is.
    if (!hasAccess && !activeIsSeries.value && isDjContent) {
        val userId = FirebaseAuth.getInstance().currentUser?.uid
        isEligibleForTrial.value =
            FreeTrialRepository.isEligibleForFreeTrial(
                userId
            )
    } else {
        isEligibleForTrial.value = false
    }

}
