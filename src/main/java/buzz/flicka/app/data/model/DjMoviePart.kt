/*
 * Describes one priced video part; every field has a default, with price 5 and all URLs null.
 */
package buzz.flicka.app.data.model

data class DjMoviePart(
    val videoId: String = "",
    val name: String = "",
    val priceKes: Int = 5,
    val streamUrl: String? = null,
    val downloadUrl: String? = null,
    val videoUrl: String? = null
)
