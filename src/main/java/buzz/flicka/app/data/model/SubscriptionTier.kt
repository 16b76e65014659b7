/*
 * Defines the fixed set of plans as enum constants, each bundling a string id, a display title, an
 * integer price, a quality label, a daily-hours allowance and a list of user-facing feature
 * strings. The constants are declared in ascending price order, from 0 to 450, and carry no
 * behaviour of their own.
 */
package buzz.flicka.app.data.model

/**
 * Values are plain data, and nothing here ties dailyHours or maxQuality to the feature strings, so
 * a change to one must be copied into the other.
 */
enum class SubscriptionTier(
    val id: String,
    val title: String,
    val priceKes: Int,
    val maxQuality: String,
    val dailyHours: Int,
    val features: List<String>
) {
    /**
     * Default tier for a new profile, with price 0 and dailyHours 0, so it grants no daily
     * streaming allowance of its own.
     */
    NONE(
        id = "free",
        title = "Free Account",
        priceKes = 0,
        maxQuality = "480p",
        dailyHours = 0,
        features = listOf("Browse full catalogue", "Pay-per-movie streaming", "Downloads purchased separately")
    ),
    MOBILE(
        id = "flicka_mobile",
        title = "Flicka Mobile",
        priceKes = 99,
        maxQuality = "480p",
        dailyHours = 2,
        features = listOf(
            "2 hours streaming / day",
            "Up to 480p quality",
            "1 active mobile stream",
            "Ad-free DJ content"
        )
    ),
    PREMIUM(
        id = "flicka_premium",
        title = "Flicka Premium",
        priceKes = 199,
        maxQuality = "720p",
        dailyHours = 6,
        features = listOf(
            "6 hours streaming / day",
            "Up to 720p HD quality",
            "1 active stream",
            "Ad-free DJ content"
        )
    ),
    /**
     * MAX and VIP both use dailyHours 24, the whole day, to express unlimited streaming instead of
     * a separate flag.
     */
    MAX(
        id = "flicka_max",
        title = "Flicka Max",
        priceKes = 349,
        maxQuality = "1080p",
        dailyHours = 24,
        features = listOf(
            "Unlimited daily streaming",
            "Full 1080p Ultra HD",
            "2 simultaneous streams",
            "Ad-free DJ content"
        )
    ),
    VIP(
        id = "vip_1m",
        title = "1-Month VIP All Access",
        priceKes = 450,
        maxQuality = "1080p Ultra HD",
        dailyHours = 24,
        features = listOf(
            "Unlimited streaming for 30 days",
            "Full 1080p Ultra HD",
            "2 devices simultaneously",
            "Ad-free DJ content",
            "5 downloads per week"
        )
    )
}
