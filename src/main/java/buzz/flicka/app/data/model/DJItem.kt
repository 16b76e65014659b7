/*
 * Holds a DJ's display details, with views kept as text and revenue as an integer.
 */
package buzz.flicka.app.data.model

data class DJItem(
    val id: String,
    val name: String,
    val tagline: String,
    val avatar: String,
    val badgeColor: String = "gold",
    val views: String = "0",
    val revenueKes: Int = 0
)
