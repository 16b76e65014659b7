/*
 * Holds one movie or series listing as an immutable value. Gson's SerializedName maps four fields
 * to snake_case JSON keys, and every field except id and title has a default. The same record
 * carries DJ, pricing, stream and multi-part data.
 */
package buzz.flicka.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * isMultiPart, isSeries, totalParts and parts are independent fields, so nothing here keeps
 * totalParts equal to parts.size or ties either one to the flags. A caller that leaves out
 * arguments gets a preset rating, DJ_MOVIE access and a price of 10.
 */
data class MovieItem(
    val id: String,
    val title: String,
    val overview: String = "",
    @SerializedName("poster_path")   val posterPath: String? = null,
    @SerializedName("backdrop_path") val backdropPath: String? = null,
    @SerializedName("release_date")  val releaseDate: String? = null,
    @SerializedName("vote_average")  val voteAverage: Double = 8.5,
    val duration: String? = null,
    val accessType: AccessType = AccessType.DJ_MOVIE,
    val priceKes: Int = 10,
    val isDJ: Boolean = false,
    val djName: String? = null,
    val djId: String? = null,
    val videoId: String? = null,
    val vidId: String? = null,
    val streamUrl: String? = null,
    val downloadUrl: String? = null,
    val isSeries: Boolean = false,
    val totalParts: Int = 1,
    val genres: List<String> = listOf("Action", "Translated"),
    val year: String = "2024",
    val quality: String = "1080p",
    val isNew: Boolean = true,
    val language: String = "English",
    val subtitles: List<String> = emptyList(),
    val cast: List<String> = emptyList(),
    val director: String? = null,
    val ageRating: String = "",
    val isMultiPart: Boolean = false,
    val parts: List<DjMoviePart> = emptyList(),
    val publishedAtSeconds: Long? = null
) {
    /** The id that Coming soon keys reminders by and opens details with. */
    val streamId: String get() = id
}
