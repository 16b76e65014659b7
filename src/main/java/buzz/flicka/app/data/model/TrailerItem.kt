/*
 * Holds one trailer entry; only id and title must be supplied, and each other field has a default,
 * with empty strings for media links.
 */
package buzz.flicka.app.data.model

data class TrailerItem(
    val id: String,
    val postId: Int = 0,
    val title: String,
    val teaser: String = "",
    val dj: String = "DJ Afro",
    val genre: String = "Action",
    val photo: String = "",
    val thumbUrl: String = "",
    val videoUrl: String = "",
    val date: String = "",
    val hot: Boolean = false,
    val likes: Int = 0,
    val requestsCount: Int = 0
)
