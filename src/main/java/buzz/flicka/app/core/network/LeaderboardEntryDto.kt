/*
 * Holds one leaderboard row: rank, public display name and points, all required.
 */
package buzz.flicka.app.core.network

data class LeaderboardEntryDto(
    val rank: Int,
    val publicName: String,
    val points: Int
)
