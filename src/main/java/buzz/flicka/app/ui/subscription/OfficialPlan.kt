/*
 * Holds one subscription plan as an immutable data class. Prices are whole Int amounts, and
 * regularPriceKes defaults to null when no regular price is given.
 */
package buzz.flicka.app.ui.subscription

data class OfficialPlan(
    val id: String,
    val name: String,
    val badge: String,
    val priceKes: Int,
    val regularPriceKes: Int? = null,
    val durationLabel: String,
    val durationHours: Int,
    val maxQuality: String,
    val deviceLimit: Int,
    val allowDownload: Boolean,
    val popular: Boolean,
    val colorType: String,
    val features: List<String>,
    val foreverNote: String,
)
