/*
 * Holds the public championship reply: a status string and leaderboard entries, empty by default.
 */
package buzz.flicka.app.core.network

data class ChampionshipResponse(
    val status: String,
    val leaderboard: List<LeaderboardEntryDto> = emptyList()
)
