package buzz.flicka.app.core.access

import com.google.firebase.Timestamp

/**
 * Grants only when status is "active" in any case, the plan is in the list below and the expiry
 * has not passed. A null expiry means the plan never ends.
 */
fun activePlanGrantsDjStreaming(
    status: String?,
    planId: String?,
    expiresAt: Timestamp? = null
): Boolean {
    if (!status.equals("active", ignoreCase = true)) return false
    if (planId !in setOf(
            "pass_6h",
            "pass_12h",
            "pass_24h",
            "pass_48h",
            "pass_1w",
            "vip_1m",
            "flicka_max",
            "flicka_premium",
            "flicka_mobile"
        )
    ) return false
    // An expiry equal to the current millisecond still counts as active.
    return expiresAt == null || expiresAt.toDate().time >= System.currentTimeMillis()
}

// A blank or placeholder id refers to a plan rather than to a concrete content item.
fun isPlanToken(id: String?): Boolean {
    // A null id becomes empty and so counts as a plan token.
    val v = id?.lowercase()?.trim().orEmpty()
    if (v.isBlank()) return true
    if (v in setOf("undefined", "null", "dj_content", "premium", "subscription")) return true
    if (v in setOf("flicka_max", "flicka_premium", "flicka_mobile", "vip_1m")) return true
    // Matches digits plus one unit letter, e.g. "pass_6h" or "pass_2w", but not "pass_h".
    if (v.matches(Regex("^pass_\\d+[hwdm]$", RegexOption.IGNORE_CASE))) return true
    if (v.startsWith("plan_")) return true
    return false
}

// Collects the alternative id spellings (with or without the dj- prefix and the known episode formats)
// under which access to a content item may have been stored.
fun buildTargetCandidates(contentId: String, videoId: String? = null): Set<String> {
    // A blank contentId yields an empty set even when videoId is given.
    if (contentId.isBlank()) return emptySet()
    // Keeps insertion order and drops duplicate spellings.
    val out = linkedSetOf<String>()
    val base = contentId.trim().removePrefix("dj-").removePrefix("DJ-")
    out += contentId.trim()
    out += base
    out += "dj-$base"
    videoId?.trim()?.takeIf { it.isNotBlank() }?.let { vid ->
        val nv = vid.removePrefix("dj-").removePrefix("DJ-")
        out += vid
        out += nv
        out += "dj-$nv"
    }

    // For "12_ep_2_5" this adds "12_5", "12-ep-5", "12-ep5", "12_ep5" and "episode_12_s2e5".
    Regex("^(\\d+)_ep_(\\d+)_(\\d+)$").find(base)?.let {
        val series = it.groupValues[1]
        val season = it.groupValues[2]
        val ep = it.groupValues[3]
        out += "${series}_$ep"
        out += "$series-ep-$ep"
        out += "${series}-ep$ep"
        out += "${series}_ep$ep"
        out += "episode_${series}_s${season}e$ep"
    }
    // These formats carry no season, so season 1 is assumed.
    Regex("^(\\d+)-ep-(\\d+)$").find(base)?.let {
        val series = it.groupValues[1]
        val ep = it.groupValues[2]
        out += "${series}_ep_1_$ep"
        out += "${series}_$ep"
        out += "${series}_ep$ep"
        out += "episode_${series}_s1e$ep"
    }
    Regex("^(\\d+)_(\\d+)$").find(base)?.let {
        val series = it.groupValues[1]
        val ep = it.groupValues[2]
        out += "${series}_ep_1_$ep"
        out += "${series}-ep-$ep"
        out += "${series}_ep$ep"
        out += "episode_${series}_s1e$ep"
    }
    return out
}

// Same as buildTargetCandidates, but for an episode of a series; the episode number falls back
// to the trailing digits of the episode id and the season to 1.
fun buildEpisodeCandidates(
    seriesId: String,
    episodeId: String,
    videoId: String? = null,
    episodeNumber: Int? = null,
    seasonNumber: Int? = null
): Set<String> {
    val out = linkedSetOf<String>()
    val series = seriesId.trim().removePrefix("dj-").removePrefix("DJ-")
    val episode = episodeId.trim().removePrefix("dj-").removePrefix("DJ-")
    out += episodeId.trim()
    out += episode
    out += "dj-$episode"
    videoId?.trim()?.takeIf { it.isNotBlank() }?.let { vid ->
        val nv = vid.removePrefix("dj-").removePrefix("DJ-")
        out += vid
        out += nv
        out += "dj-$nv"
    }

    // An explicit episodeNumber wins. Otherwise trailing digits are used ("x_7" gives 7), and
    // digits beyond Int range give null, so the series-based forms are skipped.
    val ep = episodeNumber ?: Regex("""(\d+)$""").find(episode)?.groupValues?.get(1)?.toIntOrNull()
    if (ep != null) {
        val season = seasonNumber ?: 1
        out += "${series}_$ep"
        out += "${series}_ep$ep"
        out += "$series-ep-$ep"
        out += "$series-ep$ep"
        out += "${series}_ep_$ep"
        // Both the given season and season 1 forms are added.
        out += "${series}_ep_${season}_$ep"
        out += "${series}_ep_1_$ep"
        out += "episode_${series}_s${season}e$ep"
        out += "episode_${series}_s1e$ep"
    }
    Regex("^(\\d+)_ep_(\\d+)_(\\d+)$").find(episode)?.let {
        val seriesFromEpisode = it.groupValues[1]
        val season = it.groupValues[2]
        val epNumber = it.groupValues[3]
        out += "${seriesFromEpisode}_$epNumber"
        out += "${seriesFromEpisode}-ep-$epNumber"
        out += "${seriesFromEpisode}-ep$epNumber"
        out += "${seriesFromEpisode}_ep$epNumber"
        out += "${seriesFromEpisode}_ep_$epNumber"
        out += "episode_${seriesFromEpisode}_s${season}e$epNumber"
    }
    Regex("^(\\d+)-ep-(\\d+)$").find(episode)?.let {
        val seriesFromEpisode = it.groupValues[1]
        val epNumber = it.groupValues[2]
        out += "${seriesFromEpisode}_ep_1_$epNumber"
        out += "${seriesFromEpisode}_$epNumber"
        out += "${seriesFromEpisode}_ep$epNumber"
        out += "episode_${seriesFromEpisode}_s1e$epNumber"
    }
    Regex("^(\\d+)_(\\d+)$").find(episode)?.let {
        val seriesFromEpisode = it.groupValues[1]
        val epNumber = it.groupValues[2]
        out += "${seriesFromEpisode}_ep_1_$epNumber"
        out += "${seriesFromEpisode}-ep-$epNumber"
        out += "${seriesFromEpisode}_ep$epNumber"
        out += "episode_${seriesFromEpisode}_s1e$epNumber"
    }
    return out
}

fun matchesTarget(storedRaw: String?, candidateIds: Set<String>): Boolean {
    if (storedRaw.isNullOrBlank()) return false
    val stored = storedRaw.trim()
    val storedNorm = stored.removePrefix("dj-").removePrefix("DJ-")
    return candidateIds.any { c ->
        val cc = c.trim().removePrefix("dj-").removePrefix("DJ-")
        // Case is ignored and a dj- prefix on either side is ignored. An empty candidate set never
        // matches.
        stored.equals(c, ignoreCase = true) ||
            storedNorm.equals(cc, ignoreCase = true) ||
            storedNorm.equals(c, ignoreCase = true) ||
            stored.equals(cc, ignoreCase = true)
    }
}
